/*
 * SpinnerAdapter that also lets callers read and replace the Resources.Theme it works with.
 */
package unnamed;

import android.content.res.Resources;
import android.widget.SpinnerAdapter;

public interface ThemeSpinnerAdapter extends SpinnerAdapter {
	/**
	 * 获得当前使用的主题
	 */
    Resources.Theme getTheme();

    /**
     * 设置主题
     * @param r 主题样式
     */
    void setTheme(Resources.Theme r);
}
