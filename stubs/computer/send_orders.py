#!/usr/bin/env python3
"""Part of the computer stand-in (stubs/computer/): sends one order to the phone's order receiver.

The phone shows its receiver as "订单接收：<url>"; this posts to that url a JSON array holding one
order, as the computer would:  [{"trackingNumber": ..., <fields>..., "isTest": ...}]

  python3 stubs/computer/send_orders.py URL TRACKING [--test] [key=value ...]

keys: orderId productInfo buyerMessage sellerMemo refundProductInfo refundStatus
      hasRefund isPrintedRefund (true/false)
Prints the receiver's reply; exits non-zero when the receiver refuses the order.
"""
import argparse
import json
import sys
import urllib.error
import urllib.request

TEXT_KEYS = ("orderId", "productInfo", "buyerMessage", "sellerMemo", "refundProductInfo", "refundStatus")
FLAG_KEYS = ("hasRefund", "isPrintedRefund")


def main():
    parser = argparse.ArgumentParser(description="send an order to the phone's order receiver")
    parser.add_argument("url", help="the receiver url the phone shows, e.g. http://<phone>:18091/orders")
    parser.add_argument("tracking", help="tracking number (waybill) of the order")
    parser.add_argument("--test", action="store_true", help="send a test order (phone only announces it)")
    parser.add_argument("fields", nargs="*", metavar="key=value")
    args = parser.parse_intermixed_args()
    order = {"trackingNumber": args.tracking, "isTest": args.test}
    for field in args.fields:
        key, sep, value = field.partition("=")
        if not sep or key not in TEXT_KEYS + FLAG_KEYS:
            parser.error("unknown field %r" % field)
        order[key] = value.lower() == "true" if key in FLAG_KEYS else value
    request = urllib.request.Request(
        args.url, data=json.dumps([order], ensure_ascii=False).encode("utf-8"),
        headers={"Content-Type": "application/json; charset=utf-8"}, method="POST")
    try:
        with urllib.request.urlopen(request, timeout=15) as response:
            print(response.status, response.read().decode("utf-8"))
    except urllib.error.HTTPError as error:
        print(error.code, error.read().decode("utf-8"), file=sys.stderr)
        sys.exit(1)


if __name__ == "__main__":
    main()
