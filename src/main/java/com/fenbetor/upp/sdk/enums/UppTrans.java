/*
 * Method names sent as the method field of UppClient requests, and trade-type codes. The
 * trade-type codes go out as tradeType in the result query that UppClient issues after a timed-out
 * balance download or return.
 */
package com.fenbetor.upp.sdk.enums;

public class UppTrans {
    public static String FUNC_UPP_ACCOUNT_BALANCE_QUERY     = "upp.account.balance.query"; //账户查询
    public static String FUNC_UPP_ACCOUNT_INFO_QUERY        = "upp.account.info.query";      //账户信息查询

    public static String FUNC_UPP_TRADE_LIST_QUERY          ="upp.trade.list.query";          //交易清单查询
    public static String FUNC_UPP_DOWNLOAD_COLLECT          = "upp.check.download.collect";   //内部对账文件渠道汇总数据下载
    public static String FUNC_UPP_DOWNLOAD_BILL             = "upp.check.download.bill";      //外部对账文件下载
    /**
     * The fixed method of every getTransRet request.
     */
    public static String FUNC_UPP_TRADE_RESULT_QUERY        = "upp.trade.result.query"; //交易结果查询
    /**
     * Together with the next constant, this is one of the only two methods for which execute
     * re-queries the trade after a code 80.
     */
    public static String FUNC_UPP_TRADE_BALANCE_DOWNLOAD    = "upp.trade.balance.download";//余额下载
    public static String FUNC_UPP_TRADE_BALANCE_RETURN      = "upp.trade.balance.return"; //余额返划
    public static String FUNC_UPP_SUPPORT_HOS_STATUS        = "upp.support.hos.status"; //查询医院结算功能是否可用
    //交易类型
    public final static String TRANS_TRADE_PAY              = "03"; // 支出（医保划出）
    /**
     * Sent as tradeType when re-querying a timed-out balance return. The pay code above is used
     * for a balance download.
     */
    public final static String TRANS_TRADE_DEPOSIT          = "01"; // 充值（医保划入）
    public final static String TRANS_TRADE_PAYREVERSE       = "04"; // 支出冲正
    public final static String TRANS_TRADE_PAYRETURN        = "05"; // 支出退货
    public final static String TRANS_TRADE_WITHDRAW           = "20";

}
