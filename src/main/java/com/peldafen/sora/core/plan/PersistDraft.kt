package com.peldafen.sora.core.plan

import java.io.File

// Write to a sibling temp file, then swap it into place.
internal fun persistDraft(
    s: PlanSession,
    draft: DraftFile,
) {
    runCatching {
        val target = s.draftFile
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "draft.json.tmp")
        tmp.writeText(PlanCodec.encodeDraft(draft))
        // If the rename fails, delete the target and retry. runCatching drops any error.
        if (!tmp.renameTo(target)) {
            target.delete()
            tmp.renameTo(target)
        }
    }
}
