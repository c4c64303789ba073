/*
 * Stand-in for the GPU renderer's filter group (see BaseFilter): it runs its filters one after
 * the other, in list order.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends BaseFilter {
    private final List<BaseFilter> mFilters;

    public FilterGroup(List<BaseFilter> filters) {
        mFilters = new ArrayList<>(filters);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (BaseFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDraw(int textureId) {
        for (BaseFilter filter : mFilters) {
            filter.onDraw(textureId);
        }
    }

    @Override
    public void onDestroy() {
        for (BaseFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }
}
