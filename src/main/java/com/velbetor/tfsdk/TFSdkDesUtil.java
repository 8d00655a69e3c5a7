package com.velbetor.tfsdk;

/**
 * Only the type of TFSdkInner's unused tfSdkDesUtil field; nothing calls a member.
 */
class TFSdkDesUtil {
}
