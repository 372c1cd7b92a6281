// Stand-in for the platform's form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    String getPageId();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);
}
