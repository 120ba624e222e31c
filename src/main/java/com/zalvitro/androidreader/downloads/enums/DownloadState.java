package com.zalvitro.androidreader.downloads.enums;

import com.google.gson.annotations.SerializedName;

/**
 * The serialized names are the JSON state strings. Changing them breaks reading of stored or
 * wrapper JSON.
 */
public enum DownloadState {
    @SerializedName("available")
    AVAILABLE,
    @SerializedName("queued")
    QUEUED,
    @SerializedName("downloading")
    DOWNLOADING,
    @SerializedName("downloaded")
    DOWNLOADED,
    @SerializedName("unzipped")
    UNZIPPED,
    @SerializedName("deleted")
    DELETED,
    @SerializedName("deleting")
    DELETING
}
