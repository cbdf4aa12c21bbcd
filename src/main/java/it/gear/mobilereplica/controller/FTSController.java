/*
 * Indexes text taken from PDF files into a local full-text table and runs searches over it.
 * extractIssueFTS opens a PDF, retrying with a derived password if the plain open fails, and dumps
 * its embedded files into the cache directory. When it finds one named like fts.json, it parses
 * the pages and blocks into FTS rows in one database transaction and writes an FTS_OK marker
 * beside the PDF. Tags given as a pipe-separated string are stored as TAG rows. Each database
 * helper opens its own adapter and closes it before returning.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import it.gear.mobilereplica.model.FTS;
import it.gear.mobilereplica.model.db.MRDBAdapter;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FTSController {

    public static final String ALARM_TYPE = "ALARM";
    /**
     * These public static holders are not read or written by any method in this class, so callers
     * share them as global state.
     */
    public static List<String> sSelectedTags;
    public static List<FTS> sFtsResult;
    public static Status sStatus;

    public enum Status {Online, Offline}

    /**
     * The extension is cut from fileName to form the document key, so "issue.pdf" gives "issue". A
     * name with no dot makes substring throw, and the catch swallows it, so no tags are stored. On
     * any exception the method returns quietly, and the finally block still closes the document.
     */
    public static void extractIssueFTS(Context context, String fileName, String shopCode, String pass, String alarmCode, String tags, boolean tbOp, boolean isOnlyShop) {
        String path = PDFController.getInstance().getAppPdfFolderPath(context, fileName);
        Document doc = new Document();
        try {
            Global.Init(context);
            openDocument(context, doc, path + fileName, pass, alarmCode, tbOp, isOnlyShop);

            int count = doc.GetEmbedFilesCount();
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    String fn = doc.GetEmbedFileName(j);
                    String path_dump = context.getCacheDir() + File.separator + fn;
                    // An embedded name whose canonical path falls outside the cache directory,
                    // such as one with "../", is skipped and never written.
                    if (!isInsideFolder(context.getCacheDir(), new File(path_dump))) {
                        continue;
                    }
                    if (doc.GetEmbedFileData(j, path_dump)) {
                        // The loop breaks after the first fts.json, so later embedded files are
                        // not dumped. parseFTSJson receives the extension-less name as its third
                        // argument and shopCode as its fourth, and it stores them as document and
                        // language.
                        if (fn.contains("fts.json")) {
                            if (doc.IsOpened()) {
                                doc.Close();
                            }
                            parseFTSJson(context, path_dump, fileName.substring(0, fileName.lastIndexOf('.')), shopCode, fileName);
                            break;
                        }
                    }
                }
            }
            if (tags != null && !tags.isEmpty()) {
                storeDocumentTags(context, fileName.substring(0, fileName.lastIndexOf('.')), shopCode, tags);
            }
        } catch (Exception e_main) {	//jump out in case of exception
            e_main.printStackTrace();
            return;
        } finally {
            if (doc.IsOpened()) {
                doc.Close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments. The separator is appended to the base so that a
     * sibling folder that shares the prefix, such as "cache2" next to "cache", does not count as
     * inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws java.io.IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The document is opened with an empty password first. Only when that returns -1 and a
     * password was given is it closed and reopened with a password from Common, using the
     * shop-only variant when tbOp or isOnlyShop is set. The cache name formats 1 as eight hex
     * digits, giving temp00000001.dat.
     */
    private static void openDocument(Context context, Document doc, String filePath, String pass, String alarmCode, boolean tbOp, boolean isOnlyShop) {
        int ret;

        ret = doc.Open(filePath, "");
        doc.SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, 1));
        if (ret == -1 && StringUtils.isNotEmpty(pass)) {
            if (tbOp || isOnlyShop) {
                doc.Close();
                ret = doc.Open(filePath, Common.getOnlyShopPassword(context, pass, alarmCode));
            } else {
                // the password is trimmed to an even length
                if (pass.length() % 2 != 0) {
                    pass = pass.substring(0, pass.length() - 1);
                }
                doc.Close();
                ret = doc.Open(filePath, Common.getPdfPassword(pass, context.getPackageName()));
            }
        }
    }

    /**
     * The marker is recreated only after the transaction is marked successful, or when rows for
     * this document already exist, so a failed parse leaves no marker. If the database cannot be
     * opened, doesFTSDocumentExist reports true and only the marker is touched. The dumped JSON is
     * deleted unless the method returns early or throws first.
     */
    private static void parseFTSJson(Context context, String path, String shopCode, String alarmCode, String fileName) {
        try {
            // delete the FTS_OK marker file in the app folder
            File f = new File(PDFController.getInstance().getAppPdfFolderPath(context, fileName), "FTS_OK");
            f.delete();
            if (!doesFTSDocumentExist(context, shopCode)) {
                String json = Common.readFileAsString(path);
                if (StringUtils.isEmpty(json)) return;
                // This repairs concatenated objects, so {"a":1}{"b":2} becomes {"a":1},{"b":2},
                // and a trailing "},]" becomes "}]".
                String correctJSON = json.replace("}{", "},{").replace("},]", "}]");
                JSONObject jsonObj = new JSONObject(correctJSON);
                JSONArray pages = jsonObj.getJSONArray("pages");
                int pcount = pages.length();
                int pgn;
                JSONObject t;
                JSONObject r;
                MRDBAdapter db = new MRDBAdapter();
                if (db.createOrOpenDB(context) == null) {
                    return;
                }
                // An exception on any block skips setTransactionSuccessful, so the transaction
                // ends unmarked and no marker is written.
                db.beginTransaction();
                try {
                    // stops at the first null page
                    for (int i = 0; i < pcount && !pages.isNull(i); i++) {
                        t = null;
                        try {
                            // A JSONException leaves t null, so that page is skipped. A value that
                            // is not an object throws ClassCastException instead, which ends the
                            // whole transaction through the outer catch.
                            t = (JSONObject) pages.get(i);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        if (t != null) {
                            pgn = t.getInt("page");
                            JSONArray blocks = t.getJSONArray("blocks");
                            int bcount = blocks.length();
                            for (int b = 0; b < bcount; b++) {
                                r = (JSONObject) blocks.get(b);
                                FTS fts = new FTS();
                                fts.setDocument(shopCode);
                                fts.setLanguage(alarmCode);
                                fts.setPageIndex(pgn);
                                fts.setText(r.getString("text"));
                                // An empty or absent type is stored as null. The four rect values
                                // are required, and a missing one throws.
                                fts.setType(StringUtils.isEmpty(r.optString("type")) ? null : r.optString("type"));
                                fts.setRectTop(r.getDouble("rect_t"));
                                fts.setRectLeft(r.getDouble("rect_l"));
                                fts.setRectRight(r.getDouble("rect_r"));
                                fts.setRectBottom(r.getDouble("rect_b"));
                                db.insertIntoFTS(fts);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                    PDFController.touch(new File(PDFController.getInstance().getAppPdfFolderPath(context, fileName), "FTS_OK"), System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                db.close();
            } else {
                PDFController.touch(new File(PDFController.getInstance().getAppPdfFolderPath(context, fileName), "FTS_OK"), System.currentTimeMillis());
            }
            new File(path).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFromFTS(Context context, String document) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return;
        }
        db.deleteFromFTS(document);
        db.close();
    }

    /**
     * Existing tags are deleted first, even when tags is null or empty, so each call replaces the
     * whole set. "a||b" splits to "a", "" and "b"; the empty piece is skipped, which leaves two
     * TAG rows with zero rects and no page index set.
     */
    public static void storeDocumentTags(Context context, String document, String language, String tags) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return;
        }
        db.deleteTagsFromFTS(document);
        FTS fts;
        if (tags != null && !tags.isEmpty()) {
            String[] splits = tags.split("\\|");
            for (int i = 0; i < splits.length; i++) {
                fts = new FTS();
                fts.setDocument(document);
                fts.setLanguage(language);
                fts.setText(splits[i]);
                fts.setType("TAG");
                fts.setRectTop(0);
                fts.setRectLeft(0);
                fts.setRectRight(0);
                fts.setRectBottom(0);
                if (!(splits[i].isEmpty())) {
                    db.insertIntoFTS(fts);
                }
            }
        }
        db.close();
    }

    /**
     * This and the other search helpers return null when the database cannot be opened, which is
     * distinct from any list the adapter returns.
     */
    public static List<FTS> searchInDocument(Context context, String document, String text) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return null;
        }
        List<FTS> res = db.searchInDocument(document, text);
        db.close();
        return res;
    }

    public static List<FTS> searchAllDocument(Context context, String text, String language) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return null;
        }
        List<FTS> res = db.searchAllDocument(text, language);
        db.close();
        return res;
    }

    public static List<FTS> searchAllDocumentFTSorTags(Context context, String text, String language, List<String> selectedTags) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return null;
        }
        List<FTS> res = db.searchAllDocumentFTSorTags(text, language, selectedTags);
        db.close();
        return res;
    }

    public static List<String> listStoredTags(Context context) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return null;
        }
        List<String> res = db.listStoredTags();
        db.close();
        return res;
    }

    /**
     * This returns true when the database cannot be opened, which makes parseFTSJson skip parsing
     * and only write the marker.
     */
    private static boolean doesFTSDocumentExist(Context context, String document) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return true;
        }
        boolean res = db.doesFTSDocumentExist(document);
        db.close();
        return res;
    }

    @SuppressWarnings("unused")
    public static boolean upgradeFTSTableNeeded(Context context) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            // A database that cannot be opened reads as an upgrade being needed.
            return true;
        }
        boolean res = db.upgradeFTSTableNeeded();
        db.close();
        return res;
    }

    @SuppressWarnings("unused")
    public static void upgradeFTSTable(Context context) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return;
        }
        db.upgradeFTSTable();
        db.close();
    }

    public static List<FTS> searchWithType(Context context, String searchText, String type) {
        MRDBAdapter db = new MRDBAdapter();
        if (db.createOrOpenDB(context) == null) {
            return null;
        }
        List<FTS> res = db.searchFTSWithType(searchText, type);
        db.close();
        return res;
    }

    /**
     * The method returns -1 unless the lowercased command contains an OPEN_COMMANDS entry.
     * Otherwise the index of the first POSITION entry found is bucketed: 0-6 gives 0, 7-12 gives
     * 1, 13-18 gives 2, 19-24 gives 3, and 25 or more gives 4. For example, index 9 returns 1, and
     * no match returns -1. Entries are compared to lowercased text.
     */
    public static int verifyVoiceCommand(String command) {
        if (StringUtils.indexOfAny(command.toLowerCase(), MRConstants.OPEN_COMMANDS) > -1) {
            int j = -1;
            for (int i = 0; i < MRConstants.POSITION.length; i++) {
                if (command.toLowerCase().contains(MRConstants.POSITION[i])) {
                    j = i;
                    break;
                }
            }
            if (j == -1)
                return -1;
            else if (j < 7)
                return 0;
            else if (j < 13)
                return 1;
            else if (j < 19)
                return 2;
            else if (j < 25)
                return 3;
            else
                return 4;
        }
        return -1;
    }

    /**
     * The method returns -1 without an open command, -2 if the lowercased command also contains a
     * PDF_POSITION_END entry, and 0 otherwise.
     */
    public static int verifyPDFVoiceCommand(String command) {
        if (StringUtils.indexOfAny(command.toLowerCase(), MRConstants.OPEN_COMMANDS) > -1) {
            for (int i = 0; i < MRConstants.PDF_POSITION_END.length; i++) {
                if (command.toLowerCase().contains(MRConstants.PDF_POSITION_END[i])) {
                    return -2;
                }
            }
            return 0;
        }
        return -1;
    }

}
