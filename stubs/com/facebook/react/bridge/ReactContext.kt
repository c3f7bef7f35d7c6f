// Stand-in for React Native's ReactContext, part of the Expo host: a Context whose lifecycle the host sets.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState

open class ReactContext(base: Context) : ContextWrapper(base) {
  var lifecycleState = LifecycleState.BEFORE_CREATE
}
