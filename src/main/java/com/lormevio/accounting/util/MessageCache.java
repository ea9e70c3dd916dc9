/*
 * Keeps announcement messages in an app-wide singleton, fetched from the API service and mirrored
 * to a JSON file in the app cache directory. refreshMessages asks the server for type 1 messages
 * newer than the saved aid. That fetch passes through requestMessages, which writes the response
 * to the file. loadCachedMessages reads the same file back, so both paths set latestMessage and
 * post a MessageChangedEvent. A second file holds a comma-separated list of message ids the user
 * has clicked, appended by markMessageClicked and read back as a set by readClickedMessages.
 */
package com.lormevio.accounting.util;

import android.content.Context;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.MessageChangedEvent;
import com.lormevio.accounting.net.data.MessageData;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 消息数据处理类
 **/
public class MessageCache {
    /**
     * Subdirectory of the app cache directory that holds both files below.
     */
    private static String cacheDirName = "messageCache";
    /**
     * Gson JSON of the most recent type 1 response, overwritten on each successful type 1 request.
     */
    private static String messageFileName = "message_list.json";
    /**
     * Clicked ids stored on one line, each followed by a comma, for example "12,34,".
     */
    private static String clickedFileName = "message_clicked.txt";

    /**
     * Written by both the network refresh and the cached-file load, so whichever callback runs
     * last decides what getLatestMessage returns.
     */
    private MessageData latestMessage;

    private MessageCache() {

    }

    private static MessageCache instance;

    private Logger logger = new Logger("MessageDataHelper");

    /**
     * The null check runs a second time inside the class lock, so two threads that both see null
     * do not each create an instance.
     */
    public static MessageCache getInstance() {
        if (instance == null) {
            synchronized (MessageCache.class) {
                if (instance == null) {
                    instance = new MessageCache();
                }
            }
        }
        return instance;
    }

    public MessageData getLatestMessage() {
        return latestMessage;
    }

    /**
     * 获取最新消息
     */
    public void refreshMessages(Context context) {
        // Without a network nothing is requested and latestMessage keeps its previous value.
        if (Utility2.isNetworkAvailable(context)) {
            // The application context is captured because the callback may run after the caller's
            // context is gone.
            final Context appContext = context.getApplicationContext();
            // "0" is the first-run value that requestMessages documents for a caller with no saved
            // aid.
            String preAid = Utility2.getStringOrDefault(appContext, "SP_LATEST_MESSAGE_AID", "0");
            // Type 1 is passed so requestMessages also caches the response to disk.
            requestMessages(appContext, preAid, 1).compose(JZApp.getSingleIoTransformer())
                    .subscribe(new io.reactivex.functions.Consumer<MessageData>() {
                        @Override
                        public void accept(MessageData messageData) throws Exception {
                            latestMessage = messageData;
                            MessageData.AnnouncementList al = latestMessage.getResults();
                            // Only a non-empty item list moves the saved aid forward, so an empty
                            // response keeps the old aid for the next request.
                            if (al != null && al.getItems() != null && al.getItems().size() > 0) {
                                // The aid of the first item is saved, which assumes the server
                                // lists the newest message first.
                                int lastOne = al.getItems().get(0).getAid();
                                Utility2.saveString(appContext, "SP_LATEST_MESSAGE_AID", String.valueOf(lastOne));
                            }
                            // The event is posted even when the list is empty, so listeners must
                            // handle a result with no items.
                            JZApp.getSettings().post(new MessageChangedEvent());
                        }
                    }, new io.reactivex.functions.Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) {
                            logger.d("refreshMessages failed->", t);
                        }
                    });
        }

    }

    /**
     * 查询消息
     *
     * @param aid 消息控制用的aid，如果首次调用aid置0
     */
    public io.reactivex.Single<MessageData> requestMessages(Context context, String aid, final int type) {
        final Context appContext = context.getApplicationContext();
        // FORCE_NETWORK makes the HTTP layer skip any cached response and go to the server.
        return JZApp.getApiService().getMessages(aid, type, okhttp3.CacheControl.FORCE_NETWORK.toString())
                .doOnSuccess(new io.reactivex.functions.Consumer<MessageData>() {
                    @Override
                    public void accept(MessageData messageData) throws Exception {
                        // Only type 1 responses are written to the message file, so other types
                        // never replace the cached list.
                        if (type == 1) {
                            cacheMessages(appContext, messageData);
                        }
                    }
                });
    }

    /**
     * 缓存的网络消息
     */
    public void loadCachedMessages(Context context) {
        // No scheduler is applied here, so under RxJava's rules the file is read on the thread
        // that calls this method.
        readCachedMessages(context).subscribe(new io.reactivex.functions.Consumer<MessageData>() {
                                          @Override
                                          public void accept(MessageData data) {
                                              latestMessage = data;
                                              JZApp.getSettings().post(new MessageChangedEvent());
                                          }
                                      },
                new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) {
                        logger.d("readFileFailed", t);
                    }
                });
    }

    /**
     * 读取缓存的消息
     */
    public io.reactivex.Single<MessageData> readCachedMessages(final Context context) {
        final Context appContext = context.getApplicationContext();
        return io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<MessageData>() {

            @Override
            public void subscribe(io.reactivex.SingleEmitter<MessageData> emitter) throws Exception {
                FileInputStream fis = null;

                try {
                    // The path must match the one cacheMessages builds from cacheDirName and
                    // messageFileName.
                    File targetFile = new File(appContext.getCacheDir().getAbsolutePath()
                            + File.separator + cacheDirName + File.separator + messageFileName);
                    if (targetFile.exists()) {
                        fis = new FileInputStream(targetFile);
                        InputStreamReader isr = new InputStreamReader(fis);
                        Gson gson = new Gson();
                        // Gson parses straight from the reader into MessageData, the same type
                        // cacheMessages serialised.
                        emitter.onSuccess(gson.fromJson(isr, MessageData.class));
                        return;
                    }
                } catch (Exception e) {
                    logger.d("readFileFailed->", e);
                } finally {
                    Utility2.closeQuietly(fis);
                }
            }
        });
    }

    private void cacheMessages(final Context context, MessageData messageData) {
        FileWriter fileWriter = null;//文件写入对象
        BufferedWriter bufferedWriter = null;//BufferedWriter对象
        // A null response writes nothing and leaves the previous file in place.
        if (messageData != null) {
            String jsonString = new Gson().toJson(messageData);//获取要写入文件的内容字式化字符串
            try {
                File targetFile;
                File parent = new File(context.getCacheDir().getAbsolutePath() + File.separator + cacheDirName);
                // mkdirs creates the cache subdirectory on first use and does nothing if it
                // already exists.
                parent.mkdirs();
                targetFile = new File(parent.getAbsolutePath() + File.separator + messageFileName);
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                // FileWriter without the append flag truncates the file, so each call replaces the
                // whole cached list.
                fileWriter = new FileWriter(targetFile);
                bufferedWriter = new BufferedWriter(fileWriter);
                bufferedWriter.write(jsonString);
                bufferedWriter.flush();
            } catch (Exception e) {
                logger.d("cacheMessageData failed->", e);
            } finally {
                Utility2.closeQuietly(fileWriter);
                Utility2.closeQuietly(bufferedWriter);
            }
        }
    }

    /**
     * 保存已点击列表到文件
     */
    public void markMessageClicked(final Context context, final String messageId) {
        io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Boolean> e) {
                BufferedWriter bufferedWriter = null;//BufferedWriter对象
                BufferedReader bufferedReader = null;//BufferedReader对象
                try {
                    // The directory and file are created before reading, so the first click reads
                    // an empty file instead of failing.
                    File parent = new File(context.getCacheDir().getAbsolutePath() + File.separator + cacheDirName);
                    parent.mkdirs();
                    File targetFile = new File(parent.getAbsolutePath() + File.separator + clickedFileName);
                    if (!targetFile.exists()) {
                        targetFile.createNewFile();
                    }

                    StringBuilder builder = new StringBuilder();
                    bufferedReader = new BufferedReader(new FileReader(targetFile));
                    String lineModel = bufferedReader.readLine();
                    // Lines are joined with no separator, which works because the file is always
                    // written as one line.
                    while (lineModel != null) {
                        builder.append(lineModel);
                        lineModel = bufferedReader.readLine();
                    }

                    String str = builder.toString();
                    // String.split drops trailing empty strings, so "12,34," yields ["12","34"]
                    // and the trailing comma adds no extra id.
                    List<String> oldIds = Arrays.asList(str.split(","));
                    // Worked example: with "12,34," stored, id "56" gives "12,34,56,", while id
                    // "34" leaves the text unchanged and it is written back as is.
                    if (!oldIds.contains(messageId)) {
                        builder.append(messageId);
                        builder.append(",");
                    }

                    // The file is opened for writing only after the read finishes, because
                    // FileWriter truncates it on open.
                    bufferedWriter = new BufferedWriter(new FileWriter(targetFile));
                    bufferedWriter.write(builder.toString());
                    bufferedWriter.flush();
                    e.onNext(true);
                    e.onComplete();

                } catch (Exception exception) {
                    logger.d("cacheClickedPos failed->", exception);
                    e.onError(exception);

                } finally {
                    Utility2.closeQuietly(bufferedReader);
                    Utility2.closeQuietly(bufferedWriter);
                }
            }

        }).compose(JZApp.getObservableTransformer()).subscribe(new io.reactivex.functions.Consumer<Object>() {
            @Override
            public void accept(Object result) {
            }
        }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                logger.d("markMessageClicked failed->", t);
            }
        });
    }

    /**
     * Returns a cold Observable with no scheduler applied, so the caller chooses the thread and
     * nothing is read until it subscribes.
     */
    public io.reactivex.Observable<Set<String>> readClickedMessages(Context context) {
        final Context appContext = context.getApplicationContext();
        return io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<Set<String>>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<Set<String>> e) {
                BufferedReader bufferedReader = null;//BufferedReader对象
                try {
                    File targetFile = new File(appContext.getCacheDir().getAbsolutePath()
                            + File.separator + cacheDirName + File.separator + clickedFileName);
                    // A missing file gives an empty set rather than an error.
                    Set<String> set = new HashSet<>();
                    if (targetFile.exists()) {
                        bufferedReader = new BufferedReader(new FileReader(targetFile));
                        StringBuilder builder = new StringBuilder();
                        String lineModel = bufferedReader.readLine();
                        while (lineModel != null) {
                            builder.append(lineModel);
                            lineModel = bufferedReader.readLine();
                        }

                        String str = builder.toString();
                        List<String> oldIds = Arrays.asList(str.split(","));
                        // The HashSet removes any duplicate ids that split returns.
                        set.addAll(oldIds);
                    }
                    e.onNext(set);
                    e.onComplete();

                } catch (Exception exception) {
                    // Any I/O or read failure reaches the subscriber through onError and is not
                    // logged here.
                    e.onError(exception);

                } finally {
                    Utility2.closeQuietly(bufferedReader);
                }
            }
        });
    }
}
