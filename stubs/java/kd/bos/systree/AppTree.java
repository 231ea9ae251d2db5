/*
 * Stand-in for the platform's kd.bos.systree.AppTree: builds the business-cloud tree from tables
 * bos_devportal_bizcloud and bos_devportal_bizapp: the caller's builder makes the root (called with
 * "rootNode" and null), a node per cloud (a BizInfo) and a node per app of the cloud (an AppInfo; a null
 * node is left out).
 */
package kd.bos.systree;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BizInfo;
import kd.bos.entity.tree.TreeNode;

public class AppTree {
    private static final String ROOT_ID = "rootNode";
    private boolean moveNullChildren = true;

    @FunctionalInterface
    public interface NodeBuilder {
        TreeNode build(String parentId, BizInfo nodeInfo);
    }

    /** true (the default): a cloud none of whose apps gave a node is left out of the tree. */
    public void setMoveNullChilden(boolean moveNullChildren) {
        this.moveNullChildren = moveNullChildren;
    }

    public TreeNode loadTree(NodeBuilder builder) {
        TreeNode root = builder.build(ROOT_ID, null);
        List<BizInfo> clouds = DB.query(DBRoute.meta, "SELECT FID, FNUMBER, FNAME FROM bos_devportal_bizcloud ORDER BY FSEQ, FNUMBER", rs -> {
            List<BizInfo> read = new ArrayList<>();
            while (rs.next()) {
                read.add(new BizInfo(rs.getString("FID"), rs.getString("FNUMBER"), rs.getString("FNAME")));
            }
            return read;
        });
        List<TreeNode> cloudNodes = new ArrayList<>();
        for (BizInfo cloud : clouds) {
            TreeNode cloudNode = builder.build(root.getId(), cloud);
            if (cloudNode == null) {
                continue;
            }
            List<TreeNode> appNodes = new ArrayList<>();
            for (AppInfo app : AppMetadataCache.queryApps("FBIZCLOUD = ?", new Object[] {cloud.getId()})) {
                TreeNode appNode = builder.build(cloudNode.getId(), app);
                if (appNode != null) {
                    appNodes.add(appNode);
                }
            }
            if (appNodes.isEmpty() && moveNullChildren) {
                continue;
            }
            cloudNode.setChildren(appNodes);
            cloudNodes.add(cloudNode);
        }
        root.setChildren(cloudNodes);
        return root;
    }
}
