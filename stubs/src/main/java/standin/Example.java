// The start: plays the host's part. It holds the sample bill, its base data, plan rows and parameters, and serves
// on 127.0.0.1:8090 the host's entry points and the outside-server stand-ins.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import kd.bos.ai.h5.auth.appauth.CloudAuthProvider;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dc.api.model.Account;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.ai.YZJSSOLoginAuthtication;
import kd.bos.ext.ai.cvp.operate.OcrEntityOperate;
import kd.bos.ext.ai.cvp.operate.TdaEntityOperate;
import kd.bos.ext.ai.cvp.operate.TdaHistoryEntityOperate;
import kd.bos.ext.ai.cvp.operate.TieEntityOperate;
import kd.bos.ext.ai.gai.openapi.GaiPromptServlet;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.openapi.common.util.IOUtil;

public class Example extends HttpServlet {
    private static final long serialVersionUID = 1L;
    public static final String BILL = "cvp_demo_bill";

    public static void main(String[] args) throws Exception {
        Server server = start(8090);
        install(8090);
        System.err.println("stand-in host on http://127.0.0.1:8090/");
        server.join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Example()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Puts the sample rows and parameters into the stand-in; the outside-server stand-ins are on port. */
    public static void install(int port) {
        Data.ROWS.clear();
        Data.addRow("bd_supplier", "id", 1001L, "number", "SUP-001", "name", "华东电子有限公司");
        Data.addRow("bd_supplier", "id", 1002L, "number", "SUP-002", "name", "北方材料有限公司");
        Data.addRow("bd_customer", "id", 2001L, "number", "CUS-001", "name", "星辰科技有限公司");
        Data.addRow("bd_material", "id", 3001L, "number", "MAT-001", "name", "电阻");
        Data.addRow("bd_material", "id", 3002L, "number", "MAT-002", "name", "电容");
        Data.addRow(BILL, "id", 1L, "billno", "DEMO-0001");
        Data.addRow("cvp_plan", "id", 11L, "number", "OCR-PLAN-1", "businessobject", BILL);
        Data.addRow("cvp_ie_mouldplan", "id", 21L, "number", "IE-PLAN-1", "enable", true);
        Data.addRow("cvp_ie_relateconfig", "id", 31L, "businessobj", BILL);
        Data.addRow("cvp_tda_plan", "id", 41L, "number", "TDA-PLAN-1", "businessobject", BILL);
        Map<String, Object> tie = new LinkedHashMap<>();
        tie.put("plugins", new ArrayList<>());
        Data.OPERATIONS.put(BILL + ".tie", tie);
        PromptService.PROMPTS.add("prompt_demo");
        Map<String, Object> h5 = new LinkedHashMap<>();
        h5.put("h5host", "http://127.0.0.1:" + port + "/oauth/token");
        h5.put("h5appid", "h5-demo-client");
        h5.put("h5appsecret", "h5-demo-secret");
        Data.APP_PARAMS.put("3ACHGCGWU9MJ", h5);
        OAuthServer.CLIENTS.put("h5-demo-client", "h5-demo-secret");
        OAuthServer.USERS.put("zhangsan", JSON.parseObject(
                "{\"uid\":\"u-1001\",\"username\":\"zhangsan\",\"phone\":\"13900001111\",\"email\":\"zhangsan@example.com\"}"));
        YzjGateway.APPS.put("yzj-demo-app", "yzj-demo-secret");
        Data.CUSTOM_PARAMS.put("yzj_sso_app_id", "yzj-demo-app");
        Data.CUSTOM_PARAMS.put("yzj_sso_app_secret", "yzj-demo-secret");
        Data.CUSTOM_PARAMS.put("yzj_sso_kd_eid", "10109");
        Data.CUSTOM_PARAMS.put("yzj_sso_default_user", "13800000000");
    }

    /** The sample bill as the host opens it: saved, with an empty entry. */
    public static DynamicObject sampleBill() {
        EntryType entry = new EntryType("entryentity", new TextProp("goods"), new DecimalProp("price"),
                new IntegerProp("qty"), new BasedataProp("material", "bd_material"),
                new ComboProp("partnertype", "bd_supplier", "bd_customer"), new ItemClassProp("partner", "partnertype"));
        DynamicObject bill = new DynamicObject(new DynamicObjectType(BILL, new TextProp("billno"), new TextProp("number"),
                new TextProp("name"), new DecimalProp("amount"), new IntegerProp("count"), new LongProp("serial"),
                new DateProp("bizdate"), new DateTimeProp("signtime"), new ComboProp("status", "A", "B", "C"),
                new BasedataProp("supplier", "bd_supplier"), new ComboProp("contacttype", "bd_supplier", "bd_customer"),
                new ItemClassProp("contact", "contacttype"), new EntryProp("entryentity", entry)));
        bill.set("id", 1L);
        bill.set("billno", "DEMO-0001");
        bill.set("number", "DEMO-0001");
        bill.set("name", "演示单据");
        return bill;
    }

    /** Runs the operation plug-in of kind on the sample bill as the host does; body is the closing form's result. */
    public static Map<String, Object> runForm(String kind, String body) {
        DynamicObject bill = sampleBill();
        BillView view = new BillView(BILL, new BillModel(bill), UUID.randomUUID().toString());
        FormOperate operate = "ocr".equals(kind) ? new OcrEntityOperate() : "tie".equals(kind) ? new TieEntityOperate()
                : "tda".equals(kind) ? new TdaEntityOperate() : new TdaHistoryEntityOperate();
        operate.setView(view);
        operate.setOperateKey(kind);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("operationGoesOn", operate.invokeOperation());
        if (operate instanceof OcrEntityOperate) {
            ((OcrEntityOperate) operate).closedCallBack(new ClosedCallBackEvent(view, "ocrDistinguish", body));
        } else if (operate instanceof TieEntityOperate) {
            // the licence stand-in refuses, so the key beforeInvokeOperation caches behind the check is put here
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos-ext-ai").put("operateKey_" + BILL + "_" + view.getPageId(), kind);
            ((TieEntityOperate) operate).closedCallBack(new ClosedCallBackEvent(view, "infoExtract", body));
        }
        answer.put("shown", view.shown);
        answer.put("bill", values(bill));
        return answer;
    }

    /** As the login host does: the YZJ plug-in handles the request when it says so. */
    private static Map<String, Object> login(HttpServletRequest req) {
        Account account = new Account();
        account.setAccountId("demo_account");
        YZJSSOLoginAuthtication authtication = new YZJSSOLoginAuthtication();
        Map<String, Object> answer = new LinkedHashMap<>();
        boolean handled = authtication.isNeedHandle(req, account);
        answer.put("handled", handled);
        if (handled) {
            answer.put("result", authtication.appAuthtication(req, account));
        }
        return answer;
    }

    /** As the H5 chat page does: the user signed in with the code, or none. */
    private static Map<String, Object> chat(HttpServletRequest req) {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            answer.put("user", new CloudAuthProvider().userAuth(req));
        } catch (Exception e) {
            answer.put("user", null);
            answer.put("error", e.toString());
        }
        return answer;
    }

    private static JSONObject jsonBody(HttpServletRequest req) throws IOException {
        JSONObject body = JSON.parseObject(new String(IOUtil.getByteArray(req.getInputStream()), StandardCharsets.UTF_8));
        return body == null ? new JSONObject() : body;
    }

    private static Map<String, Object> values(DynamicObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(values(r));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).get("name");
            }
            values.put(p.getName(), v);
        }
        return values;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getRequestURI();
        Object answer;
        if (path.matches("/form/(ocr|tie|tda|tdahistory)") && "POST".equals(req.getMethod())) {
            String body = new String(IOUtil.getByteArray(req.getInputStream()), StandardCharsets.UTF_8);
            answer = runForm(path.substring("/form/".length()), body);
        } else if ("/kapi/ai/gai/prompt".equals(path) && "POST".equals(req.getMethod())) {
            new GaiPromptServlet().doAction(req, resp);
            return;
        } else if ("/login.do".equals(path)) {
            answer = login(req);
        } else if ("/yzj/app/ticket".equals(path)) {
            answer = Collections.singletonMap("ticket",
                    YzjGateway.issueTicket(req.getParameter("appid"), req.getParameter("eid"), req.getParameter("username")));
        } else if ("/yzj/gateway/oauth2/token/getAccessToken".equals(path)) {
            answer = YzjGateway.getAccessToken(jsonBody(req));
        } else if ("/yzj/gateway/ticket/user/acquirecontext".equals(path)) {
            answer = YzjGateway.acquireContext(req.getParameter("accessToken"), jsonBody(req));
        } else if ("/ai/h5/chat.do".equals(path)) {
            answer = chat(req);
        } else if ("/oauth/authorize".equals(path)) {
            answer = OAuthServer.authorize(req.getParameter("client_id"), req.getParameter("username"));
        } else if ("/oauth/token".equals(path) && "POST".equals(req.getMethod())) {
            answer = OAuthServer.token(req);
        } else if ("/oauth/userinfo".equals(path) && "POST".equals(req.getMethod())) {
            answer = OAuthServer.userinfo(req);
        } else {
            resp.sendError(404);
            return;
        }
        if (answer == null) {
            resp.sendError(400);
            return;
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write((JSON.toJSONStringWithDateFormat(answer, "yyyy-MM-dd HH:mm:ss",
                SerializerFeature.WriteMapNullValue) + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
