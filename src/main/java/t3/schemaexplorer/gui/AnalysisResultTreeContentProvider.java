/*
 * Feeds a JFace tree viewer from an analysis result: the one root is the result's topLevelDoc, and
 * getChildren picks each node's children by its type. getParent and hasChildren defer to
 * AnalysisNode, so other elements are parentless leaves.
 */
package t3.schemaexplorer.gui;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

import t3.schemaexplorer.data.AnalysisNode;
import t3.schemaexplorer.data.AnalysisResult;
import t3.schemaexplorer.data.ArrayInstanceNode;
import t3.schemaexplorer.data.FieldNode;
import t3.schemaexplorer.data.NumericGroupInstance;
import t3.schemaexplorer.data.ObjectInstanceNode;

public class AnalysisResultTreeContentProvider implements ITreeContentProvider {

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof FieldNode) {
			FieldNode fieldNode = (FieldNode)parentElement;
			// The top-level document skips its object-instance level, so its fields appear
			// directly under it; a missing instance gives no children.
			if (fieldNode.isTopLevelDocument()) {
				ObjectInstanceNode obj = fieldNode.getObjectInstance();
				if (obj == null) return new Object[] {};
				return obj.getFields().toArray();
			} else {
				return fieldNode.getInstances().toArray();
			}
		} else if (parentElement instanceof ObjectInstanceNode) {
			return ((ObjectInstanceNode)parentElement).getFields().toArray();
		} else if (parentElement instanceof ArrayInstanceNode) {
			ArrayInstanceNode array = (ArrayInstanceNode)parentElement;
			return array.getIndexBasedElements().toArray();
		} else if (parentElement instanceof NumericGroupInstance) {
			NumericGroupInstance numeric = (NumericGroupInstance)parentElement;
			// Numeric groups supply their own child array instead of a list.
			return numeric.getChildren();
		} else {
			return new Object[] {};
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof AnalysisNode) {
			return ((AnalysisNode)element).getParent();
		}
		
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof AnalysisNode) {
			return ((AnalysisNode)element).hasChildren();
		}
		
		return false;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		
		if (inputElement instanceof AnalysisResult) {
			// The result object itself is not shown; its top-level document is the single root
			// element.
			return new Object[] {((AnalysisResult) inputElement).topLevelDoc};
		}
		
		return new Object[] {};
	}

}
