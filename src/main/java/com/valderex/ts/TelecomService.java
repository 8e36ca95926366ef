package com.valderex.ts;

import app.settings.TrafficService;

/**
 * The China Telecom flavour of the traffic service, which BootReceiver names for user type 2. No
 * Telecom request exists in the app, so it queries nothing of its own, and its callbacks
 * (BalanceCallback, PointsCallback, PromotionCallback, StarCallback, FlowStatsSaver) stay out of
 * the build.
 */
public class TelecomService extends TrafficService {
}
