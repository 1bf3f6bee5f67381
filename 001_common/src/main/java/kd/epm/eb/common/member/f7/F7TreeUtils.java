/*
 * Stores a member tree in the page cache as fastjson text and reads it back, logging both steps to
 * LogStats. It also builds a node's display text from its number and name according to the show
 * type.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

public class F7TreeUtils {

    public static void cacheTreeNodeData(@NotNull IPageCache pageCache,
                                         @NotNull String cacheKey,
                                         TreeNode root,
                                         @NotNull LogStats stats) {
        // A null root removes the key, so the next read returns null instead of an earlier tree.
        if (root != null) {
            stats.addInfo("begin-cache-node");
            String _cacheTreeNode = JSON.toJSONString(root);
            pageCache.put(cacheKey, _cacheTreeNode);
            stats.add("end-cache-node. cacheSize=" + _cacheTreeNode.length());
        } else {
            pageCache.remove(cacheKey);
        }
    }

    public static TreeNode getCacheTreeNodeData(@NotNull IPageCache pageCache,
                                                @NotNull String cacheKey,
                                                @NotNull LogStats stats) {
        stats.addInfo("begin-parse-node");
        TreeNode node = null;
        String _cacheTreeNode = pageCache.get(cacheKey);
        // An absent key yields null; otherwise fastjson rebuilds the node as a plain TreeNode.
        if (_cacheTreeNode != null) {
            node = JSON.parseObject(_cacheTreeNode, TreeNode.class);
        }
        stats.add("end-parse-node");
        return node;
    }


    public static String nodeShowType(@NotNull Map<String, Object> nodeData, ShowTypeEnum showType) {

        String[] showTypes = F7Constant.DEFAULT_SHOW_FIELDS;
        // Any show type other than NUMBER or NAME, including null, falls back to number plus name.
        if (showType == ShowTypeEnum.NUMBER) {
            showTypes = F7Constant.SHOW_NUMBER;
        } else if (showType == ShowTypeEnum.NAME) {
            showTypes = F7Constant.SHOW_NAME;
        }

        String[] shows = new String[showTypes.length];
        for (int i = 0; i < showTypes.length; i++) {
            // Values are cast to String, so a non-string under number or name fails here; e.g.
            // number 1001 and name Cash give 1001 Cash by default and 1001 for NUMBER.
            shows[i] = (String) nodeData.get(showTypes[i]);
        }
        return StringUtils.join(shows, ' ');

    }

}
