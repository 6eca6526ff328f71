// Stand-in for the Flutter engine's view, which cannot be had here: a plain View.
package ui

import android.content.Context
import android.view.View

open class AutofillView(context: Context) : View(context)
