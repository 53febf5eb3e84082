/*
 * Tests resumable uploads and downloads of object bodies against the server from CloudTest, each
 * starting from a saved object in the user's bodies bucket. The tests stop transfers part way
 * through in several ways: a chunk request fails, a running transfer is suspended or interrupted,
 * or the data changes. They then check that the stored state lets the same transfer, or one
 * rebuilt after restart(), finish with identical bytes, or else refuse to finish. Several tests
 * lock the server object so that a request waits inside it while the test acts on the transfer.
 */
package com.brivelor.cloud.storage.resumabletransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brivelor.cloud.storage.CloudTest;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiFile;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiDownloaderFactory;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResumableTransferTest extends CloudTest {

    /**
     * Sizes below are multiples of this plus a remainder; for example, 2 * CHUNK + 1000 is 1049576
     * bytes.
     */
    private static final int CHUNK = 512 * 1024;
    private Context context;
    private KiiObject object;

    @Before
    public void saveAnObject() throws Exception {
        context = RuntimeEnvironment.getApplication();
        newUser();
        object = Kii.user().bucket("bodies").object();
        object.save();
    }

    private static byte[] write(File file, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: two writes of the same size give the
        // same bytes, and writes of different sizes give different ones.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        return bytes;
    }

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    private String bodyPath() {
        return object.toUri().toString().substring("kiicloud://".length());
    }

    /** A restart of the app: the transfers are rebuilt from the stored state. */
    private static void restart() {
        // Dropping both factory maps throws away the live transfer objects, so the next lookup has
        // to rebuild them.
        KiiUploaderFactory.discardMap();
        KiiDownloaderFactory.discardMap();
    }

    /** Starts the transfer on a thread of its own, which keeps the exception that it ends with. */
    private static Thread start(KiiRTransfer transfer, AtomicReference<Exception> ended) {
        Thread thread = new Thread(() -> {
            try {
                transfer.transfer(null);
            } catch (Exception e) {
                ended.set(e);
            }
        });
        thread.start();
        return thread;
    }

    /** Runs the action holding the stand-in once a chunk is in: the next chunk then waits in it. */
    private void whileTheNextChunkWaits(KiiUploader uploader, Callable<?> action) throws Exception {
        while (true) {
            synchronized (server) {
                // The check and the action run under the same lock, so no chunk can finish between
                // seeing progress and running the action.
                if (uploader.info().getCompletedSizeInBytes() > 0) {
                    action.call();
                    return;
                }
            }
            Thread.sleep(1);
        }
    }

    @Test
    public void multiChunkUploadThenRangedDownloadGiveTheSameBytes() throws Exception {
        File source = file("up.bin");
        byte[] bytes = write(source, 2 * CHUNK + 1000);
        // Threads alive before the transfers, so the final check looks only at threads that the
        // transfers started.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        final AtomicReference<Long> progress = new AtomicReference<Long>(0L);
        // The upload blocks until it is done, but the last progress report is waited for below
        // instead of being read at once.
        object.uploader(context, source).transfer(new KiiRTransferCallback() {
            @Override
            public void onProgress(KiiRTransfer op, long completed, long total) {
                progress.set(completed);
            }
        });
        assertArrayEquals(bytes, server.objectBody(bodyPath()));
        waitFor(() -> progress.get() == bytes.length);

        File target = file("down.bin");
        KiiDownloader downloader = object.downloader(context, target);
        downloader.transfer(null);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
        // A finished download leaves no stored entry, so its status reads NOENTRY.
        assertEquals(KiiRTransferStatus.NOENTRY, downloader.info().getStatus());
        // No thread of the transfers' pools stays behind them.
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The pool- prefix is the name that Executors' default thread factory gives; any
                // such new thread still alive makes the wait go on.
                if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void suspendedUploadIsListedAndResumesAfterARestart() throws Exception {
        File source = file("resume.bin");
        byte[] bytes = write(source, 2 * CHUNK + 10);
        // Makes a data PUT fail with 503, which the uploader reports as SuspendedException so the
        // upload can be resumed.
        server.failNext("PUT .+/data", 1, 503);
        try {
            object.uploader(context, source).transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        restart();
        // After the restart, the entry is found through the bucket's manager, which rebuilds the
        // uploader from the stored state.
        List<KiiUploader> pending = Kii.user().bucket("bodies").uploadRTransferManager()
                .listUploadEntries(context);
        assertEquals(1, pending.size());
        KiiUploader uploader = pending.get(0);
        assertEquals(KiiRTransferStatus.SUSPENDED, uploader.info().getStatus());

        uploader.transfer(null);
        assertArrayEquals(bytes, server.objectBody(bodyPath()));
        // Once the upload is done, its entry is gone from the user-wide list as well.
        assertTrue(Kii.user().uploadRTransferManager().listUploadEntries(context).isEmpty());
    }

    @Test
    public void uploadSuspendedMidChunkResumesToTheEnd() throws Exception {
        File source = file("mid.bin");
        // Twelve chunks leave enough time to suspend while a later chunk is still in flight.
        byte[] bytes = write(source, 12 * CHUNK);
        final KiiUploader uploader = object.uploader(context, source);
        final AtomicReference<Exception> first = new AtomicReference<Exception>();
        Thread transfer = start(uploader, first);
        whileTheNextChunkWaits(uploader, () -> {
            // The pause lets the waiting chunk get into the server before suspend is called, so
            // the suspension lands mid-chunk.
            Thread.sleep(300);
            uploader.suspend();
            return null;
        });
        transfer.join();
        assertTrue(first.get() instanceof SuspendedException);

        // The same uploader resumes, and the result is checked by a full download.
        uploader.transfer(null);
        File target = file("mid-down.bin");
        object.downloader(context, target).transfer(null);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void anInterruptedUploadRefusesASecondStartThenResumes() throws Exception {
        File source = file("interrupted.bin");
        byte[] bytes = write(source, 4 * CHUNK);
        final KiiUploader uploader = object.uploader(context, source);
        final AtomicReference<Exception> first = new AtomicReference<Exception>();
        Thread transfer = start(uploader, first);
        whileTheNextChunkWaits(uploader, () -> {
            try {
                // A second start while the first is running is refused and leaves the status
                // ONGOING.
                uploader.transfer(null);
                fail();
            } catch (AlreadyStartedException expected) {
            }
            assertEquals(KiiRTransferStatus.ONGOING, uploader.info().getStatus());
            // Interrupting the transferring thread ends it with SuspendedException, which the
            // assertion after this block checks.
            transfer.interrupt();
            transfer.join();
            return null;
        });
        assertTrue(first.get() instanceof SuspendedException);
        // The interrupted chunk ends in the stand-in before the upload resumes.
        Thread.sleep(500);
        uploader.transfer(null);
        assertArrayEquals(bytes, server.objectBody(bodyPath()));
    }

    @Test
    public void aResumedDownloadSuspendedAgainStaysListed() throws Exception {
        File source = file("again.bin");
        write(source, 3 * CHUNK);
        // The body is sent with a plain upload, so only the download goes through the resumable
        // path.
        object.uploadBody(source, "application/octet-stream", null);
        final KiiDownloader downloader = object.downloader(context, file("again-down.bin"));
        // One body GET fails with 503, leaving a suspended download entry to resume.
        server.failNext("GET .+/body", 1, 503);
        try {
            downloader.transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        final AtomicReference<Exception> resumed = new AtomicReference<Exception>();
        Thread transfer;
        // suspend runs off the test thread, because the test thread holds the server lock until
        // the transfer thread has ended.
        Thread suspend = new Thread(() -> {
            try {
                downloader.suspend();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // While the stand-in is held, the resumed download waits in it.
        synchronized (server) {
            transfer = start(downloader, resumed);
            // Waits for ONGOING so that the second transfer call below meets a transfer that has
            // really started.
            while (downloader.info().getStatus() != KiiRTransferStatus.ONGOING) {
                Thread.sleep(1);
            }
            try {
                downloader.transfer(null);
                fail();
            } catch (AlreadyStartedException expected) {
            }
            assertEquals(KiiRTransferStatus.ONGOING, downloader.info().getStatus());
            suspend.start();
            // The transfer thread ends with SuspendedException even though its request is still
            // held in the server.
            transfer.join();
        }
        // The suspend returns once the cancelled download has stopped.
        suspend.join();
        assertTrue(resumed.get() instanceof SuspendedException);
        // Suspending a resumed download keeps its entry, so exactly one is listed.
        assertEquals(1, Kii.user().bucket("bodies").downloadRTransferManager()
                .listDownloadEntries(context).size());
    }

    @Test
    public void aBucketListsOnlyItsOwnTransfers() throws Exception {
        write(file("own.bin"), CHUNK + 10);
        server.failNext("PUT .+/data", 1, 503);
        try {
            object.uploader(context, file("own.bin")).transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        // Neither a prefix of the bucket name nor bodi_s may match; bodi_s differs from bodies in
        // a single character, where _ would stand for any one character if the name were used as a
        // pattern.
        assertTrue(Kii.user().bucket("bod").uploadRTransferManager().listUploadEntries(context).isEmpty());
        assertTrue(Kii.user().bucket("bodi_s").uploadRTransferManager().listUploadEntries(context).isEmpty());
        assertEquals(1, Kii.user().bucket("bodies").uploadRTransferManager().listUploadEntries(context).size());
    }

    @Test
    public void terminatedUploadLeavesNoEntry() throws Exception {
        File source = file("stop.bin");
        write(source, CHUNK + 10);
        KiiUploader uploader = object.uploader(context, source);
        server.failNext("PUT .+/data", 1, 503);
        try {
            uploader.transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        // terminate drops the suspended entry; a second terminate finds no entry and throws
        // NoEntryException.
        uploader.terminate();
        assertEquals(KiiRTransferStatus.NOENTRY, uploader.info().getStatus());
        try {
            uploader.terminate();
            fail();
        } catch (NoEntryException expected) {
        }
    }

    @Test
    public void fileChangedAfterTheUploadBeganIsRefused() throws Exception {
        File source = file("changed.bin");
        write(source, CHUNK + 10);
        KiiUploader uploader = object.uploader(context, source);
        server.failNext("PUT .+/data", 1, 503);
        try {
            uploader.transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        // Rewriting the file with a different size changes it under the stored upload, so resuming
        // ends with TerminatedException.
        write(source, CHUNK + 20);
        try {
            uploader.transfer(null);
            fail();
        } catch (TerminatedException expected) {
        }
    }

    @Test
    public void bodyChangedInTheCloudDuringDownloadIsRefused() throws Exception {
        File source = file("first.bin");
        write(source, 2 * CHUNK);
        object.uploadBody(source, "application/octet-stream", null);
        File target = file("partial.bin");
        KiiDownloader downloader = object.downloader(context, target);
        server.failNext("GET .+/body", 1, 503);
        try {
            downloader.transfer(null);
            fail();
        } catch (SuspendedException expected) {
        }
        // The same size gives the same seeded bytes, yet the second uploadBody still replaces the
        // cloud body, and a new downloader for the same target refuses to continue the partial
        // file.
        write(source, 2 * CHUNK);
        object.uploadBody(source, "application/octet-stream", null);
        try {
            object.downloader(context, target).transfer(null);
            fail();
        } catch (TerminatedException expected) {
        }
    }

    @Test
    public void fileHolderIsSavedBeforeItsUpload() throws Exception {
        KiiFile file = Kii.user().fileBucket("docs").file();
        File source = file("doc.bin");
        byte[] bytes = write(source, 100);
        // The file was never saved; the upload must save it first, since its body ends up under
        // the file's URI.
        file.uploader(context, source).transfer(null);
        String path = file.toUri().toString().substring("kiicloud://".length());
        assertArrayEquals(bytes, server.objectBody(path));
    }
}
