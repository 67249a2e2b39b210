package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.mibkit.events.DecompressEvent;

/**
 * Progress of an unpacking started by the import wizard: the decompressed folder becomes a new
 * local product.
 */
public class ImportWizardDecompressEvent extends DecompressEvent {
}
