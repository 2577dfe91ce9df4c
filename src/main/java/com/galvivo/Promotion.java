/*
 * Types for the promotion web dialogs that PromotionImpl opens; the listener hears when each one
 * opens and closes.
 */
package com.galvivo;

public class Promotion {
    public enum PromotionCustomType {
        VIEW
    }

    public interface PromotionViewListener {
        void onPromotionViewOpen(ResultAPI result);
        void onPromotionViewClose(ResultAPI result);
        void onPromotionNeedToExit(ResultAPI result);
    }
}
