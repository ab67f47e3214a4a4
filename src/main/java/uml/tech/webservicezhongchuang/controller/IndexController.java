/*
 * Serves the registration page and two JSON endpoints that talk to a registration-code service
 * over HTTP. The send endpoint turns a form's ptype into a mode, posts a CppParam as JSON to
 * cpp.url, and maps the reply into sn, currentExpireDate and regcode. For the date-setting modes
 * it also asks the cache service at redis.url to delete that device's cached entry. The get
 * endpoint looks up a code by did alone. Both endpoints report failure through the Result with
 * status 1, and set status only on the failure paths.
 */
package uml.tech.webservicezhongchuang.controller;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.webservicezhongchuang.pojo.param.CppParam;
import uml.tech.webservicezhongchuang.pojo.param.DidParam;
import uml.tech.webservicezhongchuang.pojo.result.CppResult;
import uml.tech.webservicezhongchuang.pojo.result.Result;

@Controller
@RequestMapping("")
public class IndexController {

    /**
     * Endpoint that both send and get post CppParam JSON to.
     */
    @Value("${cpp.url}")
    String cppUrl;

    /**
     * Base URL of the cache service; delCacheInfo appends /redis/del to it.
     */
    @Value("${redis.url}")
    String redisUrl;

    Log log = LogFactory.get();
    ObjectMapper objectMapper = new ObjectMapper();

    @RequestMapping("")
    public ModelAndView index() {
        // Renders the view named regist with an empty model.
        return new ModelAndView("regist", new HashMap<>());
    }

    /**
     * Form parameters are bound by name; did is the device serial, sent to the service as sn.
     */
    @PostMapping("send")
    @ResponseBody
    public Result<Map<String, String>> send(int ptype, String did, String expireDate, String pwd) {
        log.info("{}", did);
        Result<Map<String, String>> backResult = new Result<>();
        Map<String, String> result = new HashMap<>();
        CppParam cppParam = new CppParam();
        // Modes 1 and 2 carry expireDate; mode 3 sends only sn and password. Any ptype other than
        // 1 or 2 becomes mode 3, so ptype 0 or 7 behaves exactly like ptype 3.
        switch (ptype) {
            case 1:
                cppParam.setMode(1);
                cppParam.setDate(expireDate);
                cppParam.setSn(did);
                cppParam.setPasswd(pwd);
                break;
            case 2:
                cppParam.setMode(2);
                cppParam.setDate(expireDate);
                cppParam.setSn(did);
                cppParam.setPasswd(pwd);
                break;
            case 3:
                cppParam.setMode(3);
                cppParam.setSn(did);
                cppParam.setPasswd(pwd);
                break;
            default://mode=3
                cppParam.setMode(3);
                cppParam.setSn(did);
                cppParam.setPasswd(pwd);
                break;

        }
        log.info("cpp param:{}", JSONUtil.toJsonStr(cppParam));
        // The third argument is the timeout in milliseconds, so the call waits at most 60 seconds.
        String cppJson = HttpUtil.post(cppUrl, JSONUtil.toJsonStr(cppParam), 60000);
        try {
            CppResult cppResult = objectMapper.readValue(cppJson, new TypeReference<CppResult>() {
            });
            log.info("cpp result:{}", JSONUtil.toJsonStr(cppResult));
            // A reply counts as success only when it parses and its regcode is non-empty;
            // otherwise the service's errmsg is passed back with status 1.
            if (ObjectUtil.isNotEmpty(cppResult) && StrUtil.isNotEmpty(cppResult.getRegcode())) {
                result.put("sn", cppResult.getSn());
                result.put("currentExpireDate", cppResult.getDate());
                result.put("regcode", cppResult.getRegcode());
                log.info("return result:{}", JSONUtil.toJsonStr(result));
                backResult.setData(result);
                //日期模式需要清掉缓存
                if (cppParam.getMode() <= 2) {
                    // Only modes 1 and 2 change the expiry date, so only they clear the cached
                    // device entry; a failure to clear it is logged and does not change the
                    // response.
                    delCacheInfo(did);
                }
            } else {
                backResult.setStatus(1);
                backResult.setMessage(cppResult.getErrmsg());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A reply that is not valid JSON for CppResult lands here and is reported as a service
            // error.
            backResult.setStatus(1);
            backResult.setMessage("注册码服务异常");
        }

        return backResult;
    }

    @PostMapping("get")
    @ResponseBody
    public Result<String> get(@RequestBody @Valid DidParam param) {
        Result<String> result = new Result<>();
        result.setTimestamp(new Date());
        log.info("{}", param);
        CppParam cppParam = new CppParam();
        cppParam.setSn(param.getDid());
        // Only sn is set here, so the mode field keeps whatever default CppParam gives it.
        String cppJson = HttpUtil.post(cppUrl, JSONUtil.toJsonStr(cppParam), 60000);
        try {
            CppResult cppResult = objectMapper.readValue(cppJson, new TypeReference<CppResult>() {
            });
            if (ObjectUtil.isNotEmpty(cppResult) && StrUtil.isNotEmpty(cppResult.getRegcode())) {
                result.setData(cppResult.getRegcode());
            } else {
                result.setMessage(cppResult.getErrmsg());
                result.setStatus(1);
            }
        } catch (IOException e) {
            // On a parse failure only the status is set, and the message stays empty.
            result.setStatus(1);
        }
        // timestamp and end bracket the remote call, so their difference shows how long the lookup
        // took.
        result.setEnd(new Date());
        return result;
    }

    /**
     * Builds a $-separated control command. For example, sid 6, did abc and the map {K=V} give
     * SUBMIT$6$abc$CONTROL$TIME:<current yyyyMMddHHmmss>,K:V. Map entries follow the HashMap's
     * iteration order.
     */
    public String msg(String sid, String did, Map<String, String> result) {
        StringBuffer sb = new StringBuffer("SUBMIT$").append(sid).append("$").append(did).append("$").append("CONTROL$TIME:").append(DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        result.forEach((k, v) -> {
                    sb.append(",").append(k).append(":").append(v);
                }
        );
        return sb.toString();
    }

    /**
     * 清除缓存数据
     */
    public void delCacheInfo(String sn) {
        // Cache key is the fixed prefix plus the serial, e.g. sn abc gives
        // zdjs_register_device_abc.
        String key = StrUtil.format("zdjs_register_device_{}", sn);
        String url = StrUtil.format("{}/redis/del", redisUrl);
        List<String> list = new ArrayList<>();
        list.add(key);
        Map<String, List<String>> param = new HashMap<>();
        param.put("keys", list);
        // Stays -1 unless the cache service answers with JSON containing status; only 0 counts as
        // a successful delete.
        Integer status = -1;
        try {
            HttpResponse response = HttpRequest.post(url).addHeaders(new HashMap<>()).body(JSONUtil.toJsonStr(param)).execute();
            log.info("http:返回数据:" + response.body());
            JSONObject jsonObject = JSONUtil.parseObj(response.body(), true);
            status = jsonObject.getInt("status", -1);
        } catch (RuntimeException e) {
            //缓存服务不可达或返回的不是 JSON: 记为删除失败, 不影响注册码返回
        }
        if (status == 0) {
            log.info("删除缓存成功:{}", key);
        } else {
            log.info("删除缓存失败:{}", key);
        }
    }
}
