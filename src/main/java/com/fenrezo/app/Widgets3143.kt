package com.fenrezo.app

import android.content.Context

/** Arabic or English text, as chosen by Safety.t. */
internal fun tt(ctx: Context, ar: String, en: String): String = Safety.t(ctx, ar, en)
