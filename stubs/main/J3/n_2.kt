// Stand-in for Play services' lifecycle fragment state.
package J3

import android.os.Bundle

class n_2 {
    /** How far the fragment got: 0 none, 1 created, 2 started, 3 resumed, 4 stopped, 5 destroyed. */
    var a = 0
    /** The fragment's saved state, one Bundle per callback key. */
    var c: Bundle? = null
}
