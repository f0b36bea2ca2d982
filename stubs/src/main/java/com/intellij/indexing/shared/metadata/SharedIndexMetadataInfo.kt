// Stand-in for the shared-indexes SharedIndexMetadataInfo: the metadata written beside an exported index (none here).
package com.intellij.indexing.shared.metadata

class SharedIndexMetadataInfo
