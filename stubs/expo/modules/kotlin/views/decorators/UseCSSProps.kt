// Stand-in for the Expo host (expo-modules-core): opts a view into the host's CSS style props.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

/** The stand-in host renders no CSS styles, so there are no style props to add. */
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
