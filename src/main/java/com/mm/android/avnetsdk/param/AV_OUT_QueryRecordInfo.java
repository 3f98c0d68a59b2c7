/*
 * Holds the output of a record search; the list stays null until something sets it.
 */
package com.mm.android.avnetsdk.param;

import java.util.List;

public class AV_OUT_QueryRecordInfo {
    public List<RecordFileInfo> recordFileList;
}
