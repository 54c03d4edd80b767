package com.evvivan.u3d.plugins.google.iab;

final class PurchaseFinishedHandler implements PurchaseFinishedListener {
    final BillingBridge bridge;

    PurchaseFinishedHandler(BillingBridge billingBridge) {
        this.bridge = billingBridge;
    }

    @Override
    public void onPurchaseFinished(BillingResult billingResult, String sku, Purchase purchase, String purchaseData, String signature) {
        // Without a result or SKU the method returns silently, so no notice of any kind is sent.
        if (billingResult == null || sku == null) {
            return;
        }

        if (billingResult.isFailure()) { //購買失敗時，只能從 billingResult 取得對應的 getResponseCode。
            switch (billingResult.getResponseCode()) {
                case IabHelper.REMOTE_EXCEPTION:
                    bridge.notifyNetworkError(sku);
                    break;
                case 7:
                    bridge.notifyAlreadyOwned(sku);
                    break;
                case IabHelper.SERVICE_UNAVAILABLE:
                    bridge.notifyServiceUnavailable(sku);
                    break;
                default:
                    // Any other code is passed on as its decimal string.
                    bridge.notifyFailure(sku, String.valueOf(billingResult.getResponseCode())); //未知的錯誤狀況統一回傳。
                    break;
            }
            return;
        }

        if (purchase == null) {
            bridge.notifyFailure(sku, String.valueOf(billingResult.getResponseCode())); //未知的錯誤狀況統一回傳。
            return;
        }

        // Adding is skipped when the store already has a purchase for this SKU, so the earlier
        // record is kept.
        if (bridge.purchaseStore != null) {
            //是否已存在購買資料。 true:已存在   false:不存在
            boolean isExist = bridge.purchaseStore.hasPurchase(purchase.getSku());
            if (!isExist) {
                bridge.purchaseStore.addPurchase(purchase);
            }
        }

        String statusCode = purchase.getStatusString();

        /* 狀態字串格式：錯誤代碼|||加密的購買票據
        */
        if(statusCode != null)
        {
            //從"錯誤代碼|||加密的購買票據"中取錯誤代碼
            String errCode = statusCode;
            String encryptTicket = "";
            String strSeparate = "|||";
            // Example: "0|||abc" gives code "0" and ticket "abc"; with no separator the whole
            // string is the code and the ticket stays empty.
            int nSeparatePos = errCode.indexOf(strSeparate);
            if(nSeparatePos >= 0)
            {
                errCode = statusCode.substring(0, nSeparatePos);
                encryptTicket = statusCode.substring(nSeparatePos + strSeparate.length());
            }

            //錯誤代碼0:購買完成
            if (errCode.equals("0"))
            {
                // Only code "0" finishes the purchase, but the success notice below is sent for
                // every non-null status string.
                bridge.finishPurchase(purchase);
            }

            // Null order, token and payload become empty strings before being passed on; the SKU
            // and item type are passed as returned.
            String order = purchase.getOrderId();
            if (order == null)
                order = "";
            String token = purchase.getToken();
            if (token == null)
                token = "";

            int purchaseState = purchase.getPurchaseState();
            String developerPayload = purchase.getDeveloperPayload();
            if (developerPayload == null)
                developerPayload = "";

            //收據
            String receipt = "{" +
                    "purchaseData:\"" + purchaseData + "\"," +
                    "signature:\"" + signature + "\"" +
                    "}";

            bridge.notifyPurchaseSuccess(
                    purchase.getSku(),      //messageSku (商品名稱)
                    purchase.getItemType(), //messageItemType (商品類型)
                    order,                  //messageOrder (訂單代碼)
                    token,                  //messageToken (交易代碼)
                    purchaseState,          //messagePurchaseState      (購買狀態)
                    developerPayload,       //messageDeveloperPayload   (開發者訊息)
                    purchase.getOriginalJson(), //messageOriginalJson
                    encryptTicket,          //customerOrder (後端接著加密的訂單資訊)
                    receipt);               //messageReceipt (收據)
        }
    }
}
