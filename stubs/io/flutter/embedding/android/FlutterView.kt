// Stand-in for the Flutter engine's view, which cannot be had here: a plain View.
package io.flutter.embedding.android

import android.content.Context
import android.view.View

open class FlutterView(context: Context) : View(context)
