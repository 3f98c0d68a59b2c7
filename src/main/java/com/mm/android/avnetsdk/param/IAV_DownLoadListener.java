package com.mm.android.avnetsdk.param;

import java.util.List;

/**
 * Told about a download by time: the records found, then the progress as each file ends.
 */
public interface IAV_DownLoadListener {
    void onRecordInfo(Object userParam, AV_Time startTime, AV_Time endTime, List<RecordInfo> recordList);

    void onDownPos(int fileCount, int filesDone);
}
