package com.talrator.mysdk.api.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.security.Verification;

/**
 * Immutable representation of a payment result returned to a SDK user.
 */
public final class BillingResult {

    private final ResultCode resultCode;
    private final PayInfo payInfo;
    @Nullable
    private final Verification verification;

    private final GoodsGivenConfirmer confirmer;

    /**
     * Fields are read once from the builder, so later builder calls do not change a result that is
     * already built.
     */
    public BillingResult(Builder builder) {
        this.resultCode = builder.resultCode;
        this.payInfo = builder.payInfo;
        this.verification = builder.verification;
        this.confirmer = builder.confirmer;
    }

    /**
     * Get a result code.
     *
     * @return used to determine whether canceled or successful.
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Get a payInfo object, that is constructed when starting pay procedure.
     *
     * @return related payInfo object
     */
    public PayInfo getPayInfo() {
        return payInfo;
    }

    /**
     * Get verification object, containing payment verification information.
     *
     * @return verification object
     */
    @Nullable
    public Verification getVerification() {
        return verification;
    }

    /**
     * To be called by developer, to set confirmation whether the goods were given to user safely.
     */
    public void confirmGoodsGiven() {
        // With the builder's default confirmer this does nothing. If withGoodsGivenConfirmer was
        // given null, this throws NullPointerException.
        confirmer.confirmGoodsGiven(payInfo);
    }

    @Override
    public String toString() {
        return "BillingResult{" +
                "resultCode=" + resultCode +
                ", payInfo=" + payInfo +
                ", verification=" + verification +
                '}';
    }

    public static final class Builder {

        private ResultCode resultCode;
        private PayInfo payInfo;
        private Verification verification = null;
        /**
         * The default is a no-op, so confirmGoodsGiven can be called even when no confirmer was
         * supplied.
         */
        private GoodsGivenConfirmer confirmer = new GoodsGivenConfirmer() {
            @Override
            public void confirmGoodsGiven(PayInfo payInfo) {
                // Do nothing
            }
        };

        /**
         * Copy constructor. It also carries over the private confirmer, so a rebuilt result
         * confirms through the same object as the source.
         */
        public Builder(@NonNull BillingResult result) {
            this.resultCode = result.getResultCode();
            this.payInfo = result.getPayInfo();
            this.verification = result.getVerification();
            this.confirmer = result.confirmer;
        }

        /**
         * Verification stays null and the confirmer stays the no-op unless the with* methods set
         * them.
         */
        public Builder(@NonNull ResultCode resultCode, @NonNull PayInfo payInfo) {
            this.resultCode = resultCode;
            this.payInfo = payInfo;
        }

        public Builder withResultCode(@NonNull ResultCode resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder withPayInfo(@NonNull PayInfo payInfo) {
            this.payInfo = payInfo;
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public Builder withGoodsGivenConfirmer(GoodsGivenConfirmer confirmer) {
            this.confirmer = confirmer;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(this);
        }
    }
}
