package com.ixtalor.paysdk.model;

import java.io.Serializable;
import java.util.List;

/**
 * 订单详情：name=ordernumber，icon=game_name，desc=orderamount，sort=status，startTime=createtime，endTime=payamount，rule=nickname
 */
public class GameInfoBean implements Serializable {
    private String name;
    private String icon;
    private String desc;
    private int sort;
    private String startTime;
    private String endTime;
    private String rule;
    private List<GameItemBean> items;
    private List<GameServerBean> servers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public List<GameItemBean> getItems() {
        return items;
    }

    public void setItems(List<GameItemBean> items) {
        this.items = items;
    }

    public List<GameServerBean> getServers() {
        return servers;
    }

    public void setServers(List<GameServerBean> servers) {
        this.servers = servers;
    }

    /**
     * 订单商品：value=details
     */
    public static class GameItemBean implements Serializable {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * 支付记录：name=paycodename，address=amount，status=paynumber，port=status，remark=createtime
     */
    public static class GameServerBean implements Serializable {
        private String name;
        private String address;
        private String status;
        private int port;
        private String remark;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }
}
