/*
 * Declares an empty final class in the recommend package that has no fields, methods or
 * constructors.
 */
package com.mitario.duanjumodule.recommend;

public final class DramaCollectList$$ExternalSyntheticBackport0 {
}
