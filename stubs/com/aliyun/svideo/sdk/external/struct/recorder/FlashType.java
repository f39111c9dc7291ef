// Stand-in for the Aliyun short-video SDK's enum of the same name, which no registry serves.
package com.aliyun.svideo.sdk.external.struct.recorder;

public enum FlashType {
    AUTO, OFF, ON, TORCH
}
