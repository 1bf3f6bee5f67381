/*
 * Checks that a tree stored in a page cache under a key reads back with the same parent ids, node
 * texts and node data. It also checks how nodeShowType labels a node's data map for each show
 * type, and that caching a null tree clears what was stored under the key.
 */
package kd.epm.eb.common.member.f7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.LogStats;

import org.junit.jupiter.api.Test;

class F7TreeUtilsTest {

    @Test
    void treeIsCachedInThePageAndNodesAreLabelled() {
        Map<String, Object> data = Map.of("number", "A01", "name", "Assets");
        TreeNode root = new TreeNode("", "1", "root");
        // With a null show type the label is number then name, separated by a space: "A01 Assets".
        TreeNode child = new TreeNode("1", "2", F7TreeUtils.nodeShowType(data, null));
        child.setData(data);
        root.addChild(child);
        IPageCache cache = new PageCache();
        LogStats stats = new LogStats();

        // Read and write go through the same cache and key, so the read below returns a rebuilt
        // copy of this tree.
        F7TreeUtils.cacheTreeNodeData(cache, F7Constant.CACHE_TREE_ALL, root, stats);
        TreeNode read = F7TreeUtils.getCacheTreeNodeData(cache, F7Constant.CACHE_TREE_ALL, stats);
        TreeNode readChild = read.getChildren().get(0);
        assertEquals("1", readChild.getParentid());
        assertEquals("A01 Assets", readChild.getText());
        @SuppressWarnings("unchecked")
        Map<String, Object> readData = (Map<String, Object>) readChild.getData();
        // NUMBER and NAME each pick one field of the same data map.
        assertEquals("A01", F7TreeUtils.nodeShowType(readData, ShowTypeEnum.NUMBER));
        assertEquals("Assets", F7TreeUtils.nodeShowType(readData, ShowTypeEnum.NAME));

        // caching no tree drops the cached one
        F7TreeUtils.cacheTreeNodeData(cache, F7Constant.CACHE_TREE_ALL, null, stats);
        assertNull(F7TreeUtils.getCacheTreeNodeData(cache, F7Constant.CACHE_TREE_ALL, stats));
    }
}
