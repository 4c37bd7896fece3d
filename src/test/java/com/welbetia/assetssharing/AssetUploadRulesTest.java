/*
 * Calls the upload helpers directly, with hand-built retrofit responses or a temporary file, and
 * checks each result. No Android runtime or network is involved.
 */
package com.welbetia.assetssharing;

import com.welbetia.assetssharing.model.IdsTokenExpired;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.Flowable;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules of the asset upload: token expiry on 401/403, exact-200 delete replies, checksum of the file.
public class AssetUploadRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds the retrofit HttpException that a failed call with this status and an empty text body
     * would raise.
     */
    private static HttpException http(int code) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("text/plain"), "")));
    }

    @Test
    public void unauthorizedRepliesBecomeExpiredTokenOthersPassThrough() {
        // apply returns a Flowable that fails at once: 403 becomes IdsTokenExpired carrying the
        // code, while 500 is re-emitted as the very same exception.
        Flowable<?> forbidden = (Flowable<?>) UnauthorizedFallback.INSTANCE.apply(http(403));
        forbidden.test().assertError(new IdsTokenExpired(403));
        HttpException serverError = http(500);
        Flowable<?> passed = (Flowable<?>) UnauthorizedFallback.INSTANCE.apply(serverError);
        passed.test().assertError(serverError);
    }

    @Test
    public void ioErrorsAndServerErrorsAreRetriedFiveTimesClientErrorsNever() {
        // shouldRetry takes the number of attempts so far and the error. IO errors and 5xx replies
        // are retried while attempts stay under five (4 retries, 5 does not), 4xx replies and
        // other exceptions are not, and an AssetSharingException is judged by the HttpException it
        // wraps.
        assertTrue(AssetUploadHelperKt.shouldRetry(0, new java.io.IOException("reset")));
        assertTrue(AssetUploadHelperKt.shouldRetry(4, http(503)));
        assertFalse(AssetUploadHelperKt.shouldRetry(5, http(503)));
        assertFalse(AssetUploadHelperKt.shouldRetry(0, http(404)));
        assertTrue(AssetUploadHelperKt.shouldRetry(2, new com.welbetia.assetssharing.error.AssetSharingException(
                "wrapped", http(500), "perform upload")));
        assertFalse(AssetUploadHelperKt.shouldRetry(0, new IllegalStateException("bug")));
    }

    @Test
    public void onlyAnExact200WithBodyCountsAsDeleted() {
        // A 204 fails even though it has a body, so only status 200 counts.
        assertTrue(ResponseSuccessPredicate.INSTANCE.test(Response.success(200, "body")));
        assertFalse(ResponseSuccessPredicate.INSTANCE.test(Response.success(204, "body")));
    }

    @Test
    public void checksumIsTheCrc32cOfTheWholeFile() throws Exception {
        File file = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("123456789".getBytes("US-ASCII"));
        }
        byte[] checksum = HexUtil.checksumFile(file.getPath()).blockingGet();
        // The ASCII digits 1 to 9 are the usual CRC-32C check input; the result comes as four
        // big-endian bytes, and toHex renders them in uppercase.
        assertArrayEquals(new byte[]{(byte) 0xE3, 0x06, (byte) 0x92, (byte) 0x83}, checksum);
        assertEquals("E3069283", HexUtil.toHex(checksum));
    }

    @Test
    public void missingFileIsReportedAsAnError() {
        // The failure arrives through the returned stream rather than being thrown at call time.
        HexUtil.checksumFile(new File(folder.getRoot(), "gone.jpg").getPath()).test()
                .assertError(java.io.FileNotFoundException.class);
    }
}
