// Stand-in for the platform's form operation: the host sets the view and key and invokes it.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate {
    private IFormView view;
    private String operateKey;

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The bill's entity. */
    public String getEntityId() {
        return view.getModel().getDataEntity().getDataEntityType().getName();
    }

    /** Runs the operation; false when beforeInvokeOperation stopped it. */
    public boolean invokeOperation() {
        return beforeInvokeOperation(new OperationResult());
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }
}
