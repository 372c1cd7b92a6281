// Stand-in for the platform's bill view: tips, forms and URLs shown are recorded and logged for the host.
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class BillView implements IFormView {
    /** what the view showed, in order, e.g. "tip: ...", "form: ...", "url: ..." */
    public final List<String> shown = new ArrayList<>();
    private final String formId;
    private final IDataModel model;
    private final String pageId;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new HashMap<>();

    public BillView(String formId, IDataModel model, String pageId) {
        this.formId = formId;
        this.model = model;
        this.pageId = pageId;
        formShowParameter.setFormId(formId);
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache::get;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        record("form: " + parameter);
    }

    @Override
    public void openUrl(String url) {
        record("url: " + url);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    private void record(String line) {
        shown.add(line);
        System.err.println("VIEW " + pageId + " " + line);
    }
}
