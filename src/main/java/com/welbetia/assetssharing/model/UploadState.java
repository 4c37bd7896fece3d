/*
 * Empty abstract base shared by the upload states UploadInProgress and UploadSuccess.
 */
package com.welbetia.assetssharing.model;

public abstract class UploadState {

}
