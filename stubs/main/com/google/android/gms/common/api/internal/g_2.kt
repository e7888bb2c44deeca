// Stand-in for Play services' lifecycle callback base: each event does nothing until a subclass
// overrides it.
package com.google.android.gms.common.api.internal

import android.os.Bundle

open class g_2 {
    open fun onCreate(savedInstanceState: Bundle?) {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onStop() {}
    open fun onDestroy() {}
}
