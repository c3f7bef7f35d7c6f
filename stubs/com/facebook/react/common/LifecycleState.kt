// Stand-in for React Native's LifecycleState, part of the Expo host.
package com.facebook.react.common

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
