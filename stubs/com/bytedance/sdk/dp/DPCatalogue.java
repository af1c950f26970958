// Stand-in for the Pangle short-drama content SDK (not served by any registry): IDPWidgetFactory over
// the catalogue shipped beside it (catalogue.json); every answer goes through the caller's callback.
package com.bytedance.sdk.dp;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class DPCatalogue implements IDPWidgetFactory {
    final List<DPDrama> dramas;

    DPCatalogue() {
        try (InputStream in = DPCatalogue.class.getResourceAsStream("/com/bytedance/sdk/dp/catalogue.json")) {
            dramas = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8), DPDrama.class);
        } catch (IOException e) {
            throw new IllegalStateException("短剧目录读取失败", e);
        }
    }

    @Override
    public IDPWidget createDramaHome(DPWidgetDramaHomeParams params) {
        DPWidgetFragment f = new DPWidgetFragment();
        f.home = params;
        return f;
    }

    @Override
    public IDPWidget createDraw(DPWidgetDrawParams params) {
        DPWidgetFragment f = new DPWidgetFragment();
        f.draw = params;
        return f;
    }

    /**
     * Answers synchronously from the bundled catalogue, with categories in catalogue order; the
     * real SDK fetches them from its server and calls back later.
     */
    @Override
    public void requestDramaCategoryList(DramaCategoryCallback callback) {
        if (!DPSdk.isStartSuccess()) {
            callback.onError(-1, "短剧SDK未启动");
            return;
        }
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (DPDrama d : dramas) categories.add(d.type);
        callback.onSuccess(new ArrayList<>(categories));
    }

    /** isFuzzy: title or description contains the query; otherwise the title equals it. */
    @Override
    public void searchDrama(String query, boolean isFuzzy, int page, int count, DramaCallback callback) {
        List<DPDrama> found = new ArrayList<>();
        for (DPDrama d : dramas) {
            if (isFuzzy ? d.title.contains(query) || d.desc.contains(query) : d.title.equals(query)) found.add(d);
        }
        answer(found, page, count, callback);
    }

    @Override
    public void requestDramaByCategory(String category, int page, int count, DramaCallback callback) {
        List<DPDrama> found = new ArrayList<>();
        for (DPDrama d : dramas) {
            if (d.type.equals(category)) found.add(d);
        }
        answer(found, page, count, callback);
    }

    /** The ids may arrive as any Number (JSON parsers give Integer for small values). */
    @Override
    public void requestDrama(List<Long> dramaIds, DramaCallback callback) {
        if (dramaIds == null) {
            callback.onError(-2, "dramaIds 不能为空");
            return;
        }
        List<DPDrama> found = new ArrayList<>();
        for (Object id : dramaIds) {
            for (DPDrama d : dramas) {
                if (d.id == ((Number) id).longValue()) found.add(d);
            }
        }
        answer(found, 1, Math.max(found.size(), 1), callback);
    }

    /** order true: oldest first by createTime; false: newest first. */
    @Override
    public void requestAllDrama(int page, int count, boolean order, DramaCallback callback) {
        List<DPDrama> sorted = new ArrayList<>(dramas);
        Comparator<DPDrama> byTime = Comparator.comparingLong(d -> d.createTime);
        sorted.sort(order ? byTime : byTime.reversed());
        answer(sorted, page, count, callback);
    }

    private static void answer(List<DPDrama> found, int page, int count, DramaCallback callback) {
        if (!DPSdk.isStartSuccess()) {
            callback.onError(-1, "短剧SDK未启动");
            return;
        }
        int from = Math.min(found.size(), Math.max(page - 1, 0) * count);
        int to = Math.min(found.size(), from + count);
        Map<String, Object> info = new HashMap<>();
        info.put("total", found.size());
        info.put("has_more", to < found.size());
        callback.onSuccess(new ArrayList<>(found.subList(from, to)), info);
    }
}
