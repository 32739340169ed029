package com.vellelor.web.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.vellelor.web.shared.Announcement;
import com.vellelor.web.shared.HomeData;

import java.util.List;
import java.util.Map;

/**
 * RPC interface served at the module base URL plus "home". Every method here must have a matching
 * method in VelleLorServiceAsync.
 */
@RemoteServiceRelativePath("home")
public interface VelleLorService extends RemoteService {

    /**
     * 获取初始化数据
     * @param parameter 参数
     * @return 初始化数据
     */
    HomeData requiredData(Map<String, String> parameter) throws IllegalArgumentException;

    /**
     * 注销
     */
    String logout();

    /**
     * 获取版本信息
     */
    Map<String, String> getEditionInfo();


    /**
     * 获取首页的统计数据
     */
    Map<String, String> getSummary();

    List<Announcement> getNews();

    Announcement getAnnouncement(Announcement anno);

    Map<String, String> getCustomerInfo();

    Announcement getWelcome();
}
