/*
 * Exposes a local drug catalogue to the web front end. Each public method takes a JSON string and
 * answers by calling the named callback with JSON data or an error message. download posts the
 * caller's parameters form-encoded to serverUrl, and a background Downloader imports the reply
 * into SQLite in batches. getMaxDate, query, updateHot and clearAll work directly on that table.
 * serverUrl comes from the plugin config, can be overridden by setup, and must be non-empty before
 * download. The progress dialog is shared state: download creates it, and any success or error
 * callback from any method dismisses it.
 */
package com.pelronor.hybird.module.cyt;

import static com.pelronor.hybird.module.cyt.Constants.DEFAULT_MAX_DATE;
import static com.pelronor.hybird.module.cyt.Constants.DEFAULT_QUERY_BKE017;
import static com.pelronor.hybird.module.cyt.Constants.DEFAULT_QUERY_BKE131;
import static com.pelronor.hybird.module.cyt.Constants.DEFAULT_QUERY_LIMIT;
import static com.pelronor.hybird.module.cyt.Utils.ifBlank;
import static com.pelronor.hybird.module.cyt.Utils.ifNull;
import static com.pelronor.hybird.module.cyt.Utils.isDigitsOrLetters;
import static com.pelronor.hybird.module.cyt.Utils.isZero;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDGsonUtil;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.cyt.db.DrugDbUtils;
import com.pelronor.hybird.module.cyt.dto.Kf01;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CytModule extends MDModule {

    private static final String ERROR_MESSAGE_SERVER_URL_EMPTY = "请初始化服务器地址";

    private static final String ERROR_MESSAGE_EXCEPTION = "程序执行错误！";

    private static final String ERROR_MESSAGE_SERVER_ERROR = "服务器异常！";

    private static final String TAG = "CytModule";

    /** 每批导入本地数据库的记录条数 **/
    private static final int BATCH_SIZE = 200;

    /** 插件配置的服务器地址 **/
    private String serverUrl;

    /** 下载进度提示框 **/
    private ProgressDialog progressDialog = null;

    /**
     * Shared database helper. Each method opens its own database from it and closes it in a
     * finally block, so no connection is held between calls.
     */
    private final DrugDbUtils dbUtils;

    public CytModule(Context context, MDWebview mdWebview) {
        super(context, mdWebview);

        // If the "cyt" config has no "url" entry, serverUrl stays null, and download answers
        // ERROR_MESSAGE_SERVER_URL_EMPTY until setup supplies one.
        String configIfo = MDModlueUtil.getThirdConfigInfo("cyt", context);
        Map<String, String> config = MDGsonUtil.jsonToMap(configIfo);
        serverUrl = config.get("url");
        dbUtils = new DrugDbUtils(context);

        Log.d(TAG, "CytModule: 插件初始化，获取服务器地址：" + serverUrl);
    }

    /**
     * 初始化服务器地址，如果没有就直接使用插件配置的服务器地址
     */
    public void setup(String inData, String callBackFunName) {

        try {
            Map<String, String> params = MDGsonUtil.jsonToMap(inData);
            String url = params.get("url");

            // A missing or empty url keeps the current address and still reports success.
            if (url != null && !url.isEmpty()) {
                this.serverUrl = url;
            }

            callbackSuccess(callBackFunName, Collections.emptyMap());
        } catch (RuntimeException e) {
            Log.e(TAG, "setup: 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }

    }

    /**
     * 查询本地药品目录数据的最大时间
     */
    public void getMaxDate(String inData, String callBackFunName) {
        SQLiteDatabase db = null;
        Cursor c = null;

        try {

            String maxDate = null;

            try {
                db = dbUtils.getReadableDatabase();

                // 获取上次下载数据的最大时间
                c = db.query(Constants.DRUG_TABLE_NAME, new String[] { "max(aae035)" }, null, null, null, null, null);
                if (c.moveToNext()) {
                    maxDate = c.getString(0);
                }
            } finally {
                // The cursor is closed before the database that produced it.
                if (c != null) {
                    c.close();
                }

                if (db != null) {
                    db.close();
                }
            }
            // 如果本地的数据为空，还是当成请求第一次处理
            callbackSuccess(callBackFunName, Collections.singletonMap("maxDate", ifNull(maxDate, DEFAULT_MAX_DATE)));
        } catch (RuntimeException e) {
            Log.e(TAG, "getMaxDate: 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * 从服务器下载药品目录
     */
    public void download(String inData, String callBackFunName) {

        // Checked before the dialog is created, so a missing address shows no dialog.
        if (serverUrl == null || serverUrl.isEmpty()) {
            callbackError(callBackFunName, ERROR_MESSAGE_SERVER_URL_EMPTY);
            return;
        }

        try {
            // 生成APP内部进度提示框，用来提示更新进度
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(mdWebview.getContext());
                progressDialog.setTitle("药品目录同步");
                progressDialog.setMessage("正在查询药品目录...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            // A JSON body with a null key or value makes URLEncoder throw. The catch below then
            // reports an error, which also dismisses the dialog.
            Map<String, String> map = MDGsonUtil.jsonToMap(inData);
            // Returns at once; the result reaches the front end later through
            // Downloader.onPostExecute.
            new Downloader(callBackFunName).execute(urlEncode(map));

        } catch (RuntimeException e) {
            Log.e(TAG, "download: 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }

    }

    /**
     * 更新热门药品
     */
    public void updateHot(String inData, String callBackFunName) {
        SQLiteDatabase db = null;

        try {
            Map<String, String> map = MDGsonUtil.jsonToMap(inData);
            String id = map.get("id");

            try {
                db = dbUtils.getWritableDatabase();
                // If execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls
                // the update back.
                db.beginTransaction();
                try {
                    // The id is the "id" value that query returns for each row. An id that matches
                    // no row updates nothing but still reports success.
                    db.execSQL("update kf01 set hotstore = hotstore + 1 where _id = ?", new Object[] { id });
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            callbackSuccess(callBackFunName, Collections.emptyMap());

        } catch (RuntimeException e) {
            Log.e(TAG, "updateHot: 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }

    }

    /**
     * 获取药品记录
     */
    public void query(String inData, String callBackFunName) {

        try {
            Map<String, String> map = MDGsonUtil.jsonToMap(inData);
            // ifBlank trims its input, so " 1 " and "1" behave alike, and a blank or missing value
            // takes the default.
            String bke017 = ifBlank(map.get("bke017"), DEFAULT_QUERY_BKE017);
            String bke131 = ifBlank(map.get("bke131"), DEFAULT_QUERY_BKE131);
            String searchKey = ifBlank(map.get("searchKey"), "");
            // A non-numeric limit throws NumberFormatException before any database is opened, and
            // is answered with the generic error. A limit of 0 or less returns an empty list.
            int limit = Integer.parseInt(ifBlank(map.get("limit"), DEFAULT_QUERY_LIMIT));

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = dbUtils.getReadableDatabase();

                // Chooses the query. An empty key lists everything. A key made only of ASCII
                // letters and digits, e.g. "abc", goes to queryWithPy. Any other key, including
                // one with an inner space or Chinese characters, goes to queryWithName.
                if (searchKey.isEmpty()) {
                    cursor = dbUtils.queryAll(db);
                } else {
                    if (isDigitsOrLetters(searchKey)) {
                        cursor = dbUtils.queryWithPy(db, searchKey);
                    } else {
                        cursor = dbUtils.queryWithName(db, searchKey);
                    }
                }

                List<Map<String, String>> dataList = queryCursorToList(cursor, limit, bke017, bke131);

                // The rows are already copied into dataList, so closing the cursor in the finally
                // block afterwards is harmless.
                callbackSuccess(callBackFunName, Collections.singletonMap("data", dataList));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }

        } catch (RuntimeException e) {
            Log.e(TAG, "query: 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }
    }

    /**
     * 从数据库游标中读取所需的数据
     */
    private List<Map<String, String>> queryCursorToList(Cursor cursor, int limit, String bke017, String bke131) {
        // 查询业务处理
        List<Map<String, String>> dataList = new LinkedList<Map<String, String>>();
        // The size test comes first, so the cursor is not advanced once the limit is reached.
        // Skipped rows do not count toward the limit.
        while (dataList.size() < limit && cursor.moveToNext()) {

            String bke013 = cursor.getString(cursor.getColumnIndex("bke013"));
            String bke014 = cursor.getString(cursor.getColumnIndex("bke014"));

            // Filtering applies only when bke017 is "1". With bke131 "0", rows whose bke013 is
            // zero or empty are dropped. With bke131 "1", rows whose bke014 is zero or empty are
            // dropped. Any other bke131 keeps every row. For example, bke013 "0.00" under bke131
            // "0" is skipped. A non-numeric value makes isZero throw, which fails the whole query.
            if ("1".equals(bke017)) {
                boolean needFilter = "0".equals(bke131) && isZero(bke013) // 医保目录
                        || ("1".equals(bke131) && isZero(bke014)); // 基药

                if (needFilter) {
                    continue;
                }
            }

            // An initial capacity of 128 gives a resize threshold of 96 at the default load
            // factor, well above the entries added below, so the map never rehashes.
            Map<String, String> map = new HashMap<String, String>(128);
            // The row key is exposed as "id", which updateHot expects back.
            map.put("id", cursor.getString(cursor.getColumnIndex("_id")));

            map.put("hotstore", cursor.getString(cursor.getColumnIndex("hotstore")));
            map.put("aaz231", cursor.getString(cursor.getColumnIndex("aaz231"))); // 分段
            map.put("baz039", cursor.getString(cursor.getColumnIndex("baz039"))); // 分类编码
            map.put("bke001", cursor.getString(cursor.getColumnIndex("bke001"))); // 版本名称
            map.put("ake001", cursor.getString(cursor.getColumnIndex("ake001"))); // 项目编码
            map.put("aaz107", cursor.getString(cursor.getColumnIndex("aaz107"))); // 项目内部ID
            map.put("akb020", cursor.getString(cursor.getColumnIndex("akb020"))); // 基本段医疗标志
            map.put("ake005", cursor.getString(cursor.getColumnIndex("ake005"))); // 药品名称
            map.put("ake006", cursor.getString(cursor.getColumnIndex("ake006"))); // 商品名
            map.put("bke002", cursor.getString(cursor.getColumnIndex("bke002"))); // 最大限定用量
            map.put("ake003", cursor.getString(cursor.getColumnIndex("ake003"))); // 规格
            map.put("aka063", cursor.getString(cursor.getColumnIndex("aka063"))); // 国家谈判结果
            map.put("aka065", cursor.getString(cursor.getColumnIndex("aka065"))); // 省级谈判结果
            map.put("ake004", cursor.getString(cursor.getColumnIndex("ake004"))); // 单位
            map.put("aka036", cursor.getString(cursor.getColumnIndex("aka036"))); // 医疗目录备注
            map.put("aka064", cursor.getString(cursor.getColumnIndex("aka064"))); // 医保支付标准
            map.put("aka020", cursor.getString(cursor.getColumnIndex("aka020"))); // 剂型
            map.put("aka021", cursor.getString(cursor.getColumnIndex("aka021"))); // 剂型备注
            map.put("bke009", cursor.getString(cursor.getColumnIndex("bke009"))); // 计价单位
            map.put("aka061", cursor.getString(cursor.getColumnIndex("aka061"))); // 现行价格
            map.put("bke008", cursor.getString(cursor.getColumnIndex("bke008"))); // 生产厂家
            map.put("aka062", cursor.getString(cursor.getColumnIndex("aka062"))); // 一次性材料自付比例
            map.put("aka074", cursor.getString(cursor.getColumnIndex("aka074"))); // 内部标识（提取码）
            map.put("bke019", cursor.getString(cursor.getColumnIndex("bke019")));
            map.put("bke021", cursor.getString(cursor.getColumnIndex("bke021")));
            map.put("bke020", cursor.getString(cursor.getColumnIndex("bke020")));
            map.put("aka070", cursor.getString(cursor.getColumnIndex("aka070"))); // 国家政策编码
            map.put("bke007", cursor.getString(cursor.getColumnIndex("bke007"))); // 独家生产品标志
            map.put("aka067", cursor.getString(cursor.getColumnIndex("aka067"))); // 自付比例
            map.put("bke006", cursor.getString(cursor.getColumnIndex("bke006"))); // 材料目录出处
            map.put("bke010", cursor.getString(cursor.getColumnIndex("bke010"))); // 配送包装单位
            map.put("bke011", cursor.getString(cursor.getColumnIndex("bke011"))); // 配送包装换算数
            map.put("bke012", cursor.getString(cursor.getColumnIndex("bke012"))); // 配送最小包装单位
            map.put("bke003", cursor.getString(cursor.getColumnIndex("bke003"))); // 配送最小包装
            map.put("aae030", cursor.getString(cursor.getColumnIndex("aae030"))); // 标准编号
            map.put("aae031", cursor.getString(cursor.getColumnIndex("aae031"))); // 发明专利编号
            map.put("aka022", cursor.getString(cursor.getColumnIndex("aka022"))); // 新的剂型
            map.put("aja006", cursor.getString(cursor.getColumnIndex("aja006"))); // ICD10主编码
            map.put("ala011", cursor.getString(cursor.getColumnIndex("ala011"))); // ICD9主编码
            map.put("ama011", cursor.getString(cursor.getColumnIndex("ama011"))); // ICD10 主编码
            // These reuse the values already read for the filter above.
            map.put("bke013", bke013); // 标记（常用 中药 院内 申报目录）
            map.put("bke014", bke014); // 标记（0-1-2） 0 不在 1 在 2 在金额以下时需标记点（数字）

            // 公共字段
            map.put("aae035", cursor.getString(cursor.getColumnIndex("aae035"))); // 信息有效日期
            map.put("aaa027", cursor.getString(cursor.getColumnIndex("aaa027"))); // 所属地区
            map.put("aae013", cursor.getString(cursor.getColumnIndex("aae013"))); // 备注
            map.put("ake002", cursor.getString(cursor.getColumnIndex("ake002"))); // 基本段自付比例
            map.put("aae100", cursor.getString(cursor.getColumnIndex("aae100"))); // 有效标志
            map.put("bke116", cursor.getString(cursor.getColumnIndex("bke116"))); // 地区自费比例
            dataList.add(map);
        }

        return dataList;
    }

    /**
     * 清空所有数据
     */
    public void clearAll(String inData, String callBackFunName) {

        SQLiteDatabase db = null;
        try {
            try {

                db = dbUtils.getWritableDatabase();
                db.beginTransaction();
                try {
                    // With no where clause every row is deleted. Afterwards getMaxDate returns
                    // DEFAULT_MAX_DATE, so the next download is treated as a first load.
                    db.delete(Constants.DRUG_TABLE_NAME, null, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            callbackSuccess(callBackFunName, Collections.emptyMap());
        } catch (RuntimeException e) {
            Log.e(TAG, "clearAll 程序执行错误", e);
            callbackError(callBackFunName, ERROR_MESSAGE_EXCEPTION);
        }

    }

    /**
     * 回调成功的数据给前端
     */
    private void callbackSuccess(String callBackFunName, Object data) {
        // Any callback from any method dismisses the shared dialog. The field is then cleared, so
        // the next download creates a new one and onProgressUpdate stops updating it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Success passes the serialized data with a null error argument.
        excuteCallback(callBackFunName, MDGsonUtil.getInstance().toJson(data), null);
    }

    /**
     * 回调失败的数据给前端
     */
    private void callbackError(String callBackFunName, String errorMsg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Failure passes a null data argument and an error of the form {"message": errorMsg}.
        excuteCallback(callBackFunName, null, MDGsonUtil.getInstance().toJson(Collections.singletonMap("message", errorMsg)));
    }

    /**
     * 把参数进行URL编码
     */
    private String urlEncode(Map<String, String> map) {
        // Every pair is followed by '&', the last one included. For example {"a":"1 2"} becomes
        // "a=1+2&", and an empty map gives "".
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            sb.append(urlEncode(entry.getKey()));
            sb.append("=");
            sb.append(urlEncode(entry.getValue()));
            sb.append("&");
        }

        return sb.toString();
    }

    /**
     * Every Java platform supports UTF-8, so the wrapping exception is not expected in practice.
     */
    private String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("无效的字符编码", e);
        }
    }

    /**
     * Runs as an AsyncTask. doInBackground does the network work on a worker thread.
     * onProgressUpdate receives each batch and writes it to the database on the main thread, where
     * it can also touch the dialog. onPostExecute answers the front end once, also on the main
     * thread.
     */
    private class Downloader extends AsyncTask<String, List<Kf01>, Void> {

        /**
         * Set by doInBackground or onProgressUpdate. Any non-null value turns the final answer
         * into the generic error; the detail is only logged.
         */
        private Exception err = null;

        private final String callback;

        /**
         * Taken from the first line of the response and used only in the dialog text.
         */
        private int totalCount = 0;

        /**
         * Counts records handed to the database; it becomes the "count" returned on success.
         */
        private int processCount = 0;

        public Downloader(String callback) {
            this.callback = callback;
            this.totalCount = 0;
            this.processCount = 0;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "download: 开始下载");
        }

        @Override
        protected Void doInBackground(String... params) {
            // download always passes exactly one encoded string; any other call is reported as an
            // error.
            if (params == null || params.length != 1) {
                err = new IllegalArgumentException("参数错误");
                return null;
            }

            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                // Waits up to 30 seconds to connect and up to 300 seconds between reads.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(300000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("ACCEPT", "application/json");
                connection.setDoOutput(true);

                // 输出数据到服务器
                BufferedWriter writer = null;
                try {

                    writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                    // The whole form-encoded string is sent as the request body in UTF-8.
                    writer.write(params[0]);
                    writer.flush();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }

                int responseCode = connection.getResponseCode();
                // Any status other than 200 disconnects and ends with the generic error. The
                // response body is not read.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    err = new RuntimeException("服务器返回[" + responseCode + "]");
                    connection.disconnect();
                    return null;
                }
            } catch (Exception e) {
                // Failures while connecting or writing end the task before any record is imported.
                err = e;
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            }

            // 解析返回数据：首行为总条数，之后每行一条JSON记录
            BufferedReader reader = null;
            try {
                try {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line = reader.readLine();
                    // The count line is parsed as is. An empty body makes readLine return null,
                    // and parseInt throws NumberFormatException, caught below.
                    totalCount = Integer.parseInt(line);

                    MDGsonUtil gsonUtil = MDGsonUtil.getInstance();

                    // Records are grouped into batches of BATCH_SIZE. For example, 450 lines are
                    // published as 200, 200 and a final 50, giving processCount 450.
                    List<Kf01> dataList = new ArrayList<Kf01>(BATCH_SIZE);
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Blank lines are skipped and never counted.
                        if (line.isEmpty()) {
                            continue;
                        }

                        Kf01 entity = gsonUtil.fromJson(line, Kf01.class);
                        dataList.add(entity);

                        if (dataList.size() >= BATCH_SIZE) {
                            // 分批提交入库
                            publishProgress(dataList);
                            // A new list is started instead of clearing this one, because the
                            // published list is read later on the main thread.
                            dataList = new ArrayList<Kf01>(BATCH_SIZE);
                        }
                    }

                    if (!dataList.isEmpty()) {
                        // 提交剩余数据入库
                        publishProgress(dataList);
                    }
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            } catch (Exception e) {
                // Batches published before a failure are still imported, although the task then
                // reports an error.
                err = e;
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(List<Kf01>... params) {
            // Empty batches are ignored.
            if (params.length > 0 && params[0].size() > 0) {
                try {
                    // Raised before the import, so a batch whose import throws still appears in
                    // the count shown in the dialog.
                    processCount += params[0].size();
                    dbUtils.deleteKf01List(params[0]);
                    dbUtils.insertKf01List(params[0]);
                    // Another call's callback may have closed the dialog meanwhile.
                    if (progressDialog != null) {
                        progressDialog.setMessage("正在导入药品目录数据，共" + totalCount + "条，已处理" + processCount + "条！");
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "download: 程序执行错误", e);
                    // A failed batch does not stop the download. Later batches are still imported,
                    // and the final answer is an error.
                    err = e;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (err == null) {
                // The count is sent as a string, e.g. {"count":"450"}.
                callbackSuccess(callback, Collections.singletonMap("count", String.valueOf(processCount)));
            } else {
                Log.e(TAG, "download: 下载失败", err);
                callbackError(callback, ERROR_MESSAGE_EXCEPTION);
            }
        }
    }

}
