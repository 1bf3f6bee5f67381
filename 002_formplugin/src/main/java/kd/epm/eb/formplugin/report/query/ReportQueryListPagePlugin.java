/*
 * Page plugin that registers itself with the event bus when listeners are registered. It handles
 * the first ReportListDataChangeEvent by writing each status count into its label. It unregisters
 * either then or when the page is destroyed.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.stream.Collectors;

import com.google.common.eventbus.Subscribe;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;

/**
 * 报表查询列表页面：数据插件查询后投递的各状态报表数显示在状态页签的标签上
 */
public class ReportQueryListPagePlugin extends AbstractFormPlugin {

    /** 状态页签的标签标识 */
    public static final Collection<String> LAB_KEYS = Arrays.stream(ReportQueryStatusEnum.values())
            .map(ReportQueryStatusEnum::getLabKey).collect(Collectors.toList());

    @Override
    public void registerListener(EventObject e) {
        EventBusUtil.register(this);
    }

    /**
     * 本次请求的查询投递一次报表数，收到后不再订阅；没有报表的状态显示 0
     */
    @Subscribe
    public void dataChange(ReportListDataChangeEvent event) {
        // Unregistering before the labels are updated means later events posted on the bus no
        // longer reach this page.
        EventBusUtil.unregister(this);
        for (String labKey : LAB_KEYS) {
            String status = ReportQueryStatusEnum.getEnumByKey(labKey).getNumber();
            // Each label key maps back to its status, and that status number is the key into the
            // count map.
            this.getView().<Label>getControl(labKey).setText(String.valueOf(event.getStatusCount().getOrDefault(status, 0)));
        }
    }

    @Override
    public void destory() {
        EventBusUtil.unregister(this);
    }
}
