// Stand-in for Expo's CodedException (see ../../Expo.kt for why).
package expo.modules.kotlin.exception

open class CodedException(message: String) : Exception(message)
