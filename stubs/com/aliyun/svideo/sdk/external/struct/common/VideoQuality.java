// Stand-in for the Aliyun short-video SDK's enum of the same name, which no registry serves.
package com.aliyun.svideo.sdk.external.struct.common;

public enum VideoQuality {
    LD, SD, HD, SSD
}
