/*
 * Gives access to the app's bundled Compose resources. Both functions prefix the relative path
 * with the generated resource folder and pass it to the Compose resources library. One reads the
 * file's bytes, and the other resolves its URI.
 */
package selnezo.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
internal object Res {
  /**
   * Paths are relative to the composeResources/selnezo.composeapp.generated.resources folder, so
   * callers pass only the part after it.
   */
  @InternalResourceApi
  internal suspend fun readBytes(path: String): ByteArray =
       readResourceBytes("composeResources/selnezo.composeapp.generated.resources/$path")

  /**
   * Unlike readBytes, this does not suspend, and it returns a location string rather than the
   * content.
   */
  public fun getUri(path: String): String =
       getResourceUri("composeResources/selnezo.composeapp.generated.resources/$path")

  internal object drawable 

  internal object string 

  internal object array 

  internal object plurals 

  internal object font 
}
