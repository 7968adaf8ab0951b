// Plain stand-in for the games SDK's GameActivity, which no reachable registry serves. The real
// one loads the native game and draws it; neither is rebuilt here.
package com.google.androidgamesdk

import android.app.Activity

open class GameActivity : Activity()
