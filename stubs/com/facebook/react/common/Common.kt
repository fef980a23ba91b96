// Stand-in for React Native's release levels and lifecycle states (see ReactNative.kt for why).
package com.facebook.react.common

enum class ReleaseLevel { STABLE }

enum class LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }
