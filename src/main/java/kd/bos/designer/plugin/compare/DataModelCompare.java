/*
 * Declares comparing a current and a base PDModel into a TreeNode, and merging by that tree;
 * neither default does any work.
 */
package kd.bos.designer.plugin.compare;

import kd.bos.datamodel.pdm.model.PDModel;
import kd.bos.entity.tree.TreeNode;

/**
 * @Description 模型比较
 */
public interface DataModelCompare {

	default TreeNode compare(PDModel currentModel, PDModel baseModel) {
		return null;
	}

	default void merge(TreeNode treeNode, PDModel currModel, PDModel newModel) {

	}
}
