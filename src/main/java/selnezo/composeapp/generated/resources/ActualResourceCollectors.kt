/*
 * Exposes lookup maps from resource key to each Compose resource kind as extension properties on
 * Res. Each backing map is built lazily on first read and starts empty, so every lookup by key
 * finds nothing.
 */
package selnezo.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The value is declared as a read-only Map, so callers cannot add entries even though the instance
 * created is mutable.
 */
private val allDrawableResourcesMap : Map<String, DrawableResource> by lazy {
	mutableMapOf()
}

/**
 * Every read returns the same lazily created map instance.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
  get() = allDrawableResourcesMap

private val allStringResourcesMap : Map<String, StringResource> by lazy {
	mutableMapOf()
}

internal val Res.allStringResources: Map<String, StringResource>
  get() = allStringResourcesMap

private val allStringArrayResourcesMap : Map<String, StringArrayResource> by lazy {
	mutableMapOf()
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource>
  get() = allStringArrayResourcesMap

private val allPluralStringResourcesMap : Map<String, PluralStringResource> by lazy {
	mutableMapOf()
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource>
  get() = allPluralStringResourcesMap

private val allFontResourcesMap : Map<String, FontResource> by lazy {
	mutableMapOf()
}

internal val Res.allFontResources:  Map<String, FontResource>
  get() = allFontResourcesMap
