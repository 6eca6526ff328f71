// Stand-in for the Flutter engine's host activity, which cannot be had here: a plain Activity.
package q3

import android.app.Activity

open class d_2 : Activity()
