package com.telvitor.dashlinq.utils.cover;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type GlideRequests keeps (written by hand in place of Glide's generated
 * class; no option extensions are declared, so it adds nothing to RequestOptions).
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
