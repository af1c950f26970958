// Stand-in for the Pangle short-drama content SDK (not served by any registry): widgets and catalogue
// queries (page counts from 1).
package com.bytedance.sdk.dp;

import java.util.List;
import java.util.Map;

public interface IDPWidgetFactory {
    interface DramaCallback {
        void onSuccess(List<? extends DPDrama> dramaList, Map<String, Object> info);

        void onError(int code, String msg);
    }

    interface DramaCategoryCallback {
        void onSuccess(List<String> categoryList);

        void onError(int code, String msg);
    }

    IDPWidget createDramaHome(DPWidgetDramaHomeParams params);

    IDPWidget createDraw(DPWidgetDrawParams params);

    void requestDramaCategoryList(DramaCategoryCallback callback);

    void searchDrama(String query, boolean isFuzzy, int page, int count, DramaCallback callback);

    void requestDramaByCategory(String category, int page, int count, DramaCallback callback);

    void requestDrama(List<Long> dramaIds, DramaCallback callback);

    void requestAllDrama(int page, int count, boolean order, DramaCallback callback);
}
