package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.model.AbstractProduct;
import it.gear.mobilereplica.model.Issue;
import it.gear.mobilereplica.model.Product;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Custom ThreadPoolManager to launch tasks and download products detail and covers for
 * Edicola Fragments images
 *
 */
public class EdicolaThreadPoolManager {

    /**
     * Message id to broadcast for Product detail download completed
     */
    private static final int DETAIL_TASK_COMPLETE = 666;

    /**
     * Message id to broadcast for Cover download completed
     */
    private static final int COVER_TASK_COMPLETE = 667;

    /**
     * Log Tag
     */
    private static final String LOG_TAG = "ProductDetail-Thread";
    /**
     * Sets the amount of time that an idle thread will wait (1 seconds) for a new task before terminating.
     */
    private static final int KEEP_ALIVE_TIME = 1;

    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Sets the Time Unit to seconds
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Singleton
     */
    private static EdicolaThreadPoolManager sInstance = new EdicolaThreadPoolManager();

    private List<WeakReference<EdicolaThreadListener>> mEdicolaThreadListenerWeakReference = new ArrayList<>();
    private final ExecutorService mExecutorService;

    /**
     * Orders queued Runnables by priority
     */
    private Comparator<Runnable> COMP = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            if (o1 == null && o2 == null) return 0;
            if (o1 == null) return -1;
            if (o2 == null) return 1;

            int p1 = ((PriorityFuture<?>) o1).getPriority();
            int p2 = ((PriorityFuture<?>) o2).getPriority();

            return p1 > p2 ? 1 : (p1 == p2 ? 0 : -1);
        }
    };

    private final PriorityBlockingQueue<Runnable> mTaskQueue =
            new PriorityBlockingQueue<>(NUMBER_OF_CORES, COMP);

    private List<Future> mRunningTaskList = new ArrayList<>();

    /**
     * UI Handler to synchronize result to UI thread
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {

        /**
         * Handles a message by sending {@code complete Product object} back.
         *
         * @param inputMessage The message to manage
         */
        @Override
        public void handleMessage(Message inputMessage) {
            try {
                // Gets the task from the incoming Message object.
                switch (inputMessage.what) {
                    case COVER_TASK_COMPLETE:
                        CoverTask coverTask = (CoverTask) inputMessage.obj;

                        for (WeakReference<EdicolaThreadListener> listener : mEdicolaThreadListenerWeakReference) {
                            if (listener != null && listener.get() != null) {
                                // Return Cover
                                listener.get().onCoverTaskCompleted(coverTask.getCover(),
                                        coverTask.getCoverByteArray(),
                                        coverTask.getFilename(),
                                        coverTask.getUrl(),
                                        coverTask.getProduct());
                            }
                        }
                        break;

                    case DETAIL_TASK_COMPLETE:
                        DetailTask detailTask = (DetailTask) inputMessage.obj;
                        String hash = detailTask.getHash();
                        Object product = detailTask.getIssue();
                        AbstractProduct abstractProduct = detailTask.getComplete();
                        for (WeakReference<EdicolaThreadListener> listener : mEdicolaThreadListenerWeakReference) {
                            if (listener != null && listener.get() != null) {
                                // Return Detail
                                listener.get().onDetailTaskCompleted(hash, product, abstractProduct);
                            }
                        }
                        break;
                    default:
                        super.handleMessage(inputMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Constructs the work queue and thread pool used to download details and covers.
     */
    private EdicolaThreadPoolManager() {

        /*
         *Custom ThreadPoolExecutor that will execute Tasks that download products detail and produt
         *covers. The thread pool size will vary based on the number of processors available.
         */
        mExecutorService = new ThreadPoolExecutor(NUMBER_OF_CORES,
                NUMBER_OF_CORES * 2, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mTaskQueue, new EdicolaThreadPoolManager.BackgroundThreadFactory()) {
            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                RunnableFuture<T> newTaskFor = super.newTaskFor(callable);
                return new PriorityFuture<>(newTaskFor,
                        ((PriorityCallable<?>) callable).getPriority());
            }
        };
    }

    public static EdicolaThreadPoolManager getInstance() {
        return sInstance;
    }

    /**
     * Submits a task; its position in the priority queue is decided by its priority.
     *
     * @param callable The Callable object to submit to the ExecutorService
     */
    private void addCallable(Callable callable) {
        Future future = mExecutorService.submit(callable);
        mRunningTaskList.add(future);
    }

    /**
     * Add product detail to Download queue
     *
     * @param product      {@link AbstractProduct} to download detail
     * @param c            Context to be used for Network call
     * @param productIndex index for task priority
     */
    public void addProductDetailDownloadTask(Product product, Context c, int productIndex) {
        Callable downloadProductDetailCallable = new DownloadProductDetailCallable(product, productIndex, this, c);
        addCallable(downloadProductDetailCallable);
    }

    /**
     * Add issue detail to Download queue
     *
     * @param issue         {@link Issue} to download detail
     * @param c             Context to be used for Network call
     * @param issueIndex    index for task priority
     */
    public void addIssueDetailDownloadTask(Issue issue, Context c, int issueIndex) {
        Callable downloadIssueDetailCallable = new DownloadIssueDetailCallable(issue, issueIndex, this, c);
        addCallable(downloadIssueDetailCallable);
    }

    /**
     * Add cover to Download queue
     *
     * @param url     cover URL to download
     * @param c       Context to be used for Network call
     * @param filename filename to manage caching
     * @param product  related {@link AbstractProduct}
     * @param i       index for task priority
     *
     */
    public void addCoverDownloadTask(String url, String filename, AbstractProduct product, Context c, int i) {
        CoverTask coverTask = new CoverTask(url, filename, product, this);
        Callable downloadProductCoverCallable = new DownloadProductCoverCallable(coverTask, i, c);
        addCallable(downloadProductCoverCallable);
    }

    /**
     * Cancels all Threads in the ThreadPool from e list of tasks.
     */
    public void cancelAllTasks() {
        synchronized (this) {
            // Clears the task queue
            mTaskQueue.clear();
            for (Future t : mRunningTaskList) {
                // Cancel thread task if not done
                if (!t.isDone()) {
                    t.cancel(false);
                }
            }
            mRunningTaskList.clear();
        }
    }

    public void addThreadListener(EdicolaThreadListener listener) {
        // Add listener as weak reference
        mEdicolaThreadListenerWeakReference.add(new WeakReference<>(listener));
    }

    public void removeThreadListener(EdicolaThreadListener listener) {
        // Remove the listener of a screen that is gone, so that it is no longer called back
        for (Iterator<WeakReference<EdicolaThreadListener>> iterator = mEdicolaThreadListenerWeakReference.iterator(); iterator.hasNext();) {
            if (iterator.next().get() == listener) {
                iterator.remove();
            }
        }
    }

    /**
     * Called from the Thread when state changes. Sends the state to {@link android.os.Handler} to
     * broadcast to UI Thread
     *
     * @param state Indicates task completed status. Must be {@link #DETAIL_TASK_COMPLETE}.
     * @param task  task with detail and other info
     */
    private void handleProductDetailTaskState(int state, DetailTask task) {
        switch (state) {
            // The task finished downloading the detail
            case DETAIL_TASK_COMPLETE:
                // Gets a Message object, stores the state in it, and sends it to the Handler
                mUIHandler.obtainMessage(state, task).sendToTarget();
                break;
        }
    }

    /**
     * Called from the Thread when state changes. Sends the state to {@link Handler} to raise a
     * broadcast.
     *
     * @param state Indicates task completed status. Must by {@link #COVER_TASK_COMPLETE}.
     * @param task  task with image and other info
     */
    private void handleCoverState(int state, CoverTask task) {
        switch (state) {
            // Cover downloaded from web
            case COVER_TASK_COMPLETE:
                // Gets a Message object, stores the state in it, and sends it to the Handler
                mUIHandler.obtainMessage(state, task).sendToTarget();
                break;
        }
    }

    public interface EdicolaThreadListener {
        /**
         * Called when {@link AbstractProduct} detail download completed
         *
         * @param hash            hash of {@link Product} to download detail
         * @param currentAbstractProduct               {@link AbstractProduct} to download detail
         * @param downloadedAbstractProduct Downloaded {@link AbstractProduct}
         */
        void onDetailTaskCompleted(String hash, Object currentAbstractProduct, AbstractProduct downloadedAbstractProduct);

        /**
         * Called when Cover download completed
         *
         * @param cover         downloaded cover
         * @param coverByteArray downloaded cover as Byte Array
         * @param filename      Filename o be used to cache downloaded cover
         * @param url           cover url
         * @param product       {@link AbstractProduct} related to cover
         */
        void onCoverTaskCompleted(Bitmap cover, byte[] coverByteArray, String filename, String url, AbstractProduct product);
    }

    public class PriorityFuture<T> implements RunnableFuture<T> {

        private RunnableFuture<T> src;
        private int priority;

        PriorityFuture(RunnableFuture<T> other, int p) {
            src = other;
            priority = p;
        }

        public int getPriority() {
            return priority;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return src.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return src.isCancelled();
        }

        @Override
        public boolean isDone() {
            return src.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return src.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return src.get(timeout, unit);
        }

        @Override
        public void run() {
            src.run();
        }

    }

    private class DownloadProductDetailCallable implements PriorityCallable {

        private Product mProduct;
        private WeakReference<EdicolaThreadPoolManager> mEdicolaThreadPoolManagerWeakReference;
        private WeakReference<Context> mContextWeakReference;
        private int mPriority;

        DownloadProductDetailCallable(Product product, int priority, EdicolaThreadPoolManager edicolaThreadPoolManager, Context c) {
            mProduct = product;
            mEdicolaThreadPoolManagerWeakReference = new WeakReference<>(edicolaThreadPoolManager);
            mContextWeakReference = new WeakReference<>(c);
            mPriority = priority;
        }

        @Override
        public Object call() {
            // Downloaded Product detail
            Product completeProduct;
            // Stop if the task was interrupted
            if (Thread.interrupted()) {
                return null;
            }

            // Download and update Product detail from Webservice
            completeProduct = MobileReplicaController.getNewInstance().getProductDetail(mContextWeakReference.get(), mProduct);
            DetailTask detailTask = new DetailTask();
            detailTask.setHash(mProduct.getHash());
            detailTask.setComplete(completeProduct);

            if (mEdicolaThreadPoolManagerWeakReference != null
                    && mEdicolaThreadPoolManagerWeakReference.get() != null) {
                mEdicolaThreadPoolManagerWeakReference.get().handleProductDetailTaskState(DETAIL_TASK_COMPLETE, detailTask);
            }

            return null;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    private class DownloadIssueDetailCallable implements PriorityCallable {

        private Issue mIssue;
        private WeakReference<EdicolaThreadPoolManager> mEdicolaThreadPoolManagerWeakReference;
        private WeakReference<Context> mContextWeakReference;
        private int mPriority;

        DownloadIssueDetailCallable(Issue issue, int priority, EdicolaThreadPoolManager edicolaThreadPoolManager, Context c) {
            mIssue = issue;
            mEdicolaThreadPoolManagerWeakReference = new WeakReference<>(edicolaThreadPoolManager);
            mContextWeakReference = new WeakReference<>(c);
            mPriority = priority;
        }

        @Override
        public Object call() {
            // Downloaded Issue detail
            Issue completeIssue;
            // Stop if the task was interrupted
            if (Thread.interrupted()) {
                return null;
            }

            // Download and update Issue detail from Webservice
            completeIssue = MobileReplicaController.getNewInstance().getIssueDetail(mContextWeakReference.get(), mIssue);
            if (completeIssue.getCover() != null) {
                completeIssue.setBitmapCover(BitmapFactory.decodeByteArray(completeIssue.getCover(), 0, completeIssue.getCover().length));
            }
            DetailTask detailTask = new DetailTask();
            detailTask.setHash(mIssue.getLastIssueHash());
            detailTask.setIssue(completeIssue);
            detailTask.setComplete(completeIssue);
            if (mEdicolaThreadPoolManagerWeakReference != null
                    && mEdicolaThreadPoolManagerWeakReference.get() != null) {
                mEdicolaThreadPoolManagerWeakReference.get().handleProductDetailTaskState(DETAIL_TASK_COMPLETE, detailTask);
            }

            return null;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    /**
     * A class that wraps the result of a detail download
     *
     */
    private class DetailTask {

        String hash;
        Object issue;
        AbstractProduct complete;

        DetailTask() {
        }

        public String getHash() {
            return hash;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public Object getIssue() {
            return issue;
        }

        public void setIssue(Object issue) {
            this.issue = issue;
        }

        public AbstractProduct getComplete() {
            return complete;
        }

        public void setComplete(AbstractProduct complete) {
            this.complete = complete;
        }
    }

    /**
     * A class that wraps the information required to download an image and its parameters
     *
     */
    private static class CoverTask {

        String url;
        String filename;
        Bitmap cover;
        byte[] coverByteArray;
        EdicolaThreadPoolManager edicolaThreadPoolManager;

        // Related Product
        AbstractProduct product;

        /**
         * Constructor
         *
         * @param url                   cover url to download cover
         * @param filename              filename to be used as cache file
         * @param product               related {@link AbstractProduct}
         * @param edicolaThreadPoolManager Custom {@link EdicolaThreadPoolManager}
         */
        CoverTask(String url, String filename, AbstractProduct product, EdicolaThreadPoolManager edicolaThreadPoolManager) {
            this.url = url;
            this.filename = filename;
            this.edicolaThreadPoolManager = edicolaThreadPoolManager;
            this.product = product;
        }

        public void setCover(Bitmap cover) {
            this.cover = cover;
        }

        /**
         * Set {@code Cover} as Byte Array
         *
         * @param coverByteArray cover as byte array
         */
        void setCoverByteArray(byte[] coverByteArray) {
            this.coverByteArray = coverByteArray;
        }

        public String getUrl() {
            return url;
        }

        public String getFilename() {
            return filename;
        }

        public Bitmap getCover() {
            return cover;
        }

        /**
         * Get Cover as Byte Array
         * @return {@code byte[]} cover
         */
        byte[] getCoverByteArray() {
            return coverByteArray;
        }

        public AbstractProduct getProduct() {
            return product;
        }

        public void setProduct(AbstractProduct product) {
            this.product = product;
        }

        void handleCoverState(int state) {
            switch (state) {

                // The task finished downloading the image; hand off to the manager
                case COVER_TASK_COMPLETE:
                    handleState(COVER_TASK_COMPLETE);
                    break;
            }
        }

        /*
         * Sends a handleState message back to the EdicolaThreadPoolManager object (EdicolaThreadPoolManager is always
         * running in the main thread).
         */
        private void handleState(int state) {
            edicolaThreadPoolManager.handleCoverState(state, this);
        }
    }

    private static class DownloadProductCoverCallable implements PriorityCallable {

        private CoverTask mCoverTask;
        private int mPriority;
        private WeakReference<Context> mContextWeakReference;

        DownloadProductCoverCallable(CoverTask coverTask, int priority, Context c) {
            mCoverTask = coverTask;
            mContextWeakReference = new WeakReference<>(c);
            mPriority = priority;
        }

        @Override
        public Object call() {
            // Downloaded cover
            Bitmap completeBitmap;
            // Stop if the task was interrupted
            if (Thread.interrupted()) {
                return null;
            }

            // Download Product Cover
            completeBitmap = MobileReplicaController.getNewInstance().downloadIssueCover(mContextWeakReference.get(),
                    DataHolder.mBaseUrl + mCoverTask.getUrl(),
                    mCoverTask.getFilename());
            byte[] coverByteArray = Common.convertBitmapToByteArray(mContextWeakReference.get(), completeBitmap);
            // Make a queue check to determine if thread was interrupted
            if (Thread.interrupted()) {
                return null;
            }

            // Manage cover broadcast
            mCoverTask.setCover(completeBitmap);
            // Set covert as Byte Array
            mCoverTask.setCoverByteArray(coverByteArray);

            // If Thread not interrupted sends, through EdicolaThreadPoolManager Instance, the cover downloaded
            mCoverTask.handleCoverState(COVER_TASK_COMPLETE);
            return null;
        }

        @Override
        public int getPriority() {
            return mPriority;
        }
    }

    /**
     * Custom ThreadFactory to manage ThreadPoolExecutor behaviour
     *
     */
    private static class BackgroundThreadFactory implements ThreadFactory {

        /**
         * Show ThreadInfo on Exception
         *
         * @param r Runnable to manage
         * @return new {@link Thread}
         */
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Sets the thread's priority
            thread.setPriority(Thread.MAX_PRIORITY);
            // Set an Exception Handler
            thread.setUncaughtExceptionHandler((t, e) -> Log.e(LOG_TAG, t.getName() + " encountered an error: " + e.getMessage()));
            return thread;
        }
    }

    public interface PriorityCallable<T> extends Callable<T> {
        public int getPriority();
    }

}
