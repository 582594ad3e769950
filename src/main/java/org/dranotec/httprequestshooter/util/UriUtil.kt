/*
 * Resolves an Android Uri to a filesystem path and wraps it in a File. convertUriToFile delegates
 * to getUriRealPath, which sorts the Uri by scheme and authority and picks a branch. The order of
 * the checks matters: file scheme first, then the Google Photos authority, then document Uris by
 * provider, then any other content Uri. MediaStore, Downloads and plain content Uris all end in
 * getMediaRealPath, which reads the _data column of the first row a ContentResolver query returns.
 */
package org.dranotec.httprequestshooter.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import java.io.File

object UriUtil {

    /**
     * When no branch of getUriRealPath finds a path, the unchanged initial path is passed to File.
     */
    fun convertUriToFile(context: Context, uri: Uri): File {
        val path = getUriRealPath(context, uri)
        return File(path)
    }

    /**
     * 根据 Uri 获取图片绝对路径，解决Android4.4以上版本Uri转换
     */
    private fun getUriRealPath(context: Context, uri: Uri): String {
        var imgPath = ""

        // Below KitKat, document Uris don't exist, so every Uri goes straight to the _data query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (isFileUri(uri)) {
                imgPath = uri.path
            } else if (isGooglePhotoDoc(uri)) {
                imgPath = uri.lastPathSegment
            } else if (isDocumentUri(context, uri)) {
                val docId = DocumentsContract.getDocumentId(uri)

                if (isMediaDoc(uri)) {// MediaStore (and general)
                    // Split at colon, use second item in the array
                    val split = docId.split(":")
                    // Media document ids have the form "type:id". For example, "image:42" selects
                    // the Images content Uri and the selection "_id = 42". Ids that don't split
                    // into exactly two parts leave the path unresolved.
                    if (split.size == 2) {
                        // Pick the content Uri for the media type
                        val contentUri = when (split[0]) {
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        }
                        val selection = "_id = ${split[1]}"

                        val cr = context.contentResolver
                        imgPath = getMediaRealPath(cr, contentUri, selection)
                    }
                } else if (isDownloadDoc(uri)) { // DownloadsProvider
                    val contentUri = Uri.parse("content://downloads/public_downloads")
                    // The whole document id is parsed as a Long and appended to the public
                    // downloads Uri, so an id that isn't a number makes valueOf throw.
                    val downloadUri = ContentUris.withAppendedId(contentUri, java.lang.Long.valueOf(docId))

                    val cr = context.contentResolver
                    imgPath = getMediaRealPath(cr, downloadUri)
                } else if (isExternalStoreDoc(uri)) { // ExternalStorageProvider
                    val split = docId.split(":")
                    if (split.size == 2) {
                        val storage = split[0]
                        val resource = split[1]
                        // Only the primary volume is mapped. For example, "primary:DCIM/a.jpg"
                        // becomes the external storage directory plus "/DCIM/a.jpg". Any other
                        // volume leaves the path unresolved.
                        if ("primary".equals(storage, ignoreCase = true)) {
                            imgPath = Environment.getExternalStorageDirectory().toString() + "/" + resource
                        }
                    }
                }
            } else if (isContentUri(uri)) {
                // Content Uris that are neither document Uris nor from the Google Photos authority
                // are queried as they are, with no selection.
                imgPath = getMediaRealPath(context.contentResolver, uri)
            }
        } else {
            val cr = context.contentResolver
            imgPath = getMediaRealPath(cr, uri)
        }

        return imgPath
    }

    /** 查询给定Uri对应文件的 _data 路径  */
    private fun getMediaRealPath(contentResolver: ContentResolver, uri: Uri, selection: String? = null): String {
        var path = ""

        val projection = arrayOf(MediaStore.Images.Media.DATA)
        // With a null selection the whole Uri is queried. Otherwise the rows are filtered by _id.
        // Only the first row is read in either case.
        val cursor = contentResolver.query(uri, projection, selection, null, null)
        cursor?.use {
            // With no rows, a null _data value, or a null cursor, the empty initial path is
            // returned.
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(projection[0])
                path = cursor.getString(columnIndex) ?: ""
            }
        }

        return path
    }

    /** 判断给定Uri是否为document或tree Uri  */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun isDocumentUri(context: Context, uri: Uri): Boolean {
        return DocumentsContract.isDocumentUri(context, uri)
    }

    /** 判断给定Uri是否为content Uri  */
    private fun isContentUri(uri: Uri): Boolean {
        return "content".equals(uri.scheme, ignoreCase = true)
    }

    /** 判断给定Uri是否为文件 Uri  */
    private fun isFileUri(uri: Uri): Boolean {
        return "file".equals(uri.scheme, ignoreCase = true)
    }

    /** 判断给定Uri是否为外部存储文件 Uri  */
    private fun isExternalStoreDoc(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /** 判断给定Uri是否为下载文件 Uri  */
    private fun isDownloadDoc(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /** 判断给定Uri是否为媒体文件Uri  */
    private fun isMediaDoc(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /** 判断给定Uri是否为谷歌相册图片  */
    private fun isGooglePhotoDoc(uri: Uri): Boolean {
        return "com.google.android.apps.photos.content" == uri.authority
    }
}
