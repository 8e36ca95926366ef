package com.valderex.ts;

import app.settings.TrafficService;

/**
 * The China Telecom flavour of the traffic service, started at boot for user type 2. The Telecom
 * callbacks (BalanceCallback, PointsCallback, PromotionCallback, StarCallback, FlowStatsSaver)
 * write into its stats; no Telecom request exists in the app, so it queries nothing of its own.
 */
public class TelecomService extends TrafficService {
}
