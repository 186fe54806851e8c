/*
 * Checks DistanceMatrixWrapper.parseDistanceMatrix, which returns the element array of the
 * matrix's last row. The callback does nothing, since the test calls only the parsing.
 */
package com.mellavia.helper

import com.google.maps.model.DistanceMatrix
import com.google.maps.model.DistanceMatrixElement
import com.google.maps.model.DistanceMatrixRow

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as on a device: the client library reads the Android package name
@RunWith(RobolectricTestRunner::class)
class DistanceMatrixWrapperTest {

  private val wrapper = DistanceMatrixWrapper("AIzaTestKeyNeverSent", object : DistanceMatrixCallback {
    override fun onDistanceEvaluationSuccess(element: DistanceMatrixElement?) {}
    override fun onDistanceEvaluationFailed(message: String?) {}
  })

  /**
   * Builds a row holding the given elements in order.
   */
  private fun row(vararg elements: DistanceMatrixElement) = DistanceMatrixRow().apply { this.elements = arrayOf(*elements) }

  @Test
  fun parsesTheLastRowsElementsOrNull() {
    val first = DistanceMatrixElement()
    val last = arrayOf(DistanceMatrixElement(), DistanceMatrixElement())
    val matrix = DistanceMatrix(arrayOf("a", "b"), arrayOf("c", "d"), arrayOf(row(first), row(*last)))
    // With two rows, the second row's two elements come back, not the first row's single element.
    assertArrayEquals(last, wrapper.parseDistanceMatrix(matrix))

    assertNull(wrapper.parseDistanceMatrix(DistanceMatrix(arrayOf(), arrayOf(), arrayOf())))
    // A matrix with no rows, whether an empty array or null, gives null.
    assertNull(wrapper.parseDistanceMatrix(DistanceMatrix(arrayOf(), arrayOf(), null)))
  }
}
