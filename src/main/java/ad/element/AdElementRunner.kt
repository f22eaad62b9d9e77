/*
 * Runs the wrapped element's c() as an AdTask, handing any Throwable, errors included, to t_2.i so
 * run() itself never throws.
 */
package ad.element

import task.AdTask
import io.bidmachine.rendering.internal.c_2
import io.bidmachine.rendering.internal.t_2

class AdElementRunner(private val element: c_2) : AdTask() {

    // Failures are reported rather than rethrown.
    override fun run() {
        try {
            element.c()
        } catch (throwable: Throwable) {
            t_2.i(throwable)
        }
    }
}
