#!/usr/bin/env python3
"""Stand-in for the Evlevo panel's backend, which can't be had here.

A small in-memory HTTP server answering the endpoints the app calls (ApiClient, CallLogger,
OverlayService, EslesmeActivity), written from what the app sends and reads:

  POST /panel/telefon-bagla       a new pairing code, as the panel's "+ Telefon Bağla" gives one
  POST /api/cihaz/eslestir        {kod, device_id, ad?} -> {token, isletme_ad}
  GET/POST /api/musteriler, PUT/DELETE /api/musteriler/{id}
  GET/POST /api/talepler
  GET  /api/lookup?phone=...
  POST /api/call-log, POST /api/device-location (each stored record printed as one JSON line)

Every /api call but pairing needs "Authorization: Bearer <token>". Start:
  python3 stubs/panel.py --port 8099
"""
import argparse
import json
import re
import secrets
import string
import sys
import threading
import time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

KOD_SURESI = 15 * 60
MUSTERI_ALANLARI = ("ad", "telefon", "adres", "hizmet_turu", "oda_sayisi", "kaynak", "notlar")
TALEP_ALANLARI = ("hizmet_turu", "oda_sayisi", "detay", "tercih_tarih", "randevu_tarih", "randevu_saat",
                  "saat_dilimi", "notlar", "kaynak", "anlasilan_fiyat", "gercek_odeme", "calisan_adlar")


class Panel:
    def __init__(self, isletme_ad):
        self.isletme_ad = isletme_ad
        self.lock = threading.Lock()
        self.kodlar = {}        # kod -> son geçerlilik (epoch s)
        self.cihazlar = {}      # token -> {device_id, ad}
        self.musteriler = {}    # id -> musteri
        self.talepler = []
        self.aramalar = []
        self.konumlar = []
        self.sonraki_id = 1

    def yeni_id(self):
        i = self.sonraki_id
        self.sonraki_id += 1
        return i

    def yeni_kod(self):
        harfler = string.ascii_uppercase + string.digits
        with self.lock:
            kod = "".join(secrets.choice(harfler) for _ in range(6))
            self.kodlar[kod] = time.time() + KOD_SURESI
        return kod

    def musteri_bul(self, telefon):
        anahtar = tel_anahtar(telefon)
        if not anahtar:
            return None
        return next((m for m in self.musteriler.values() if tel_anahtar(m["telefon"]) == anahtar), None)


def tel_anahtar(telefon):
    """Telefon rakamlarıyla eşleşir: "+90 532 111 22 33" ile "0532 111 22 33" aynı numaradır."""
    rakam = re.sub(r"\D", "", str(telefon or ""))
    return rakam[-10:]


def simdi():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def temiz(v):
    if v is None:
        return None
    v = str(v).strip()
    return v if v and v.lower() != "null" else None


class Handler(BaseHTTPRequestHandler):
    panel = None

    def log_message(self, fmt, *args):
        sys.stderr.write("panel: " + (fmt % args) + "\n")

    def cevap(self, kod, veri):
        govde = json.dumps(veri, ensure_ascii=False).encode("utf-8")
        self.send_response(kod)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(govde)))
        self.end_headers()
        self.wfile.write(govde)

    def hata(self, kod, mesaj, **ek):
        self.cevap(kod, dict(error=mesaj, **ek))

    def govde(self):
        n = int(self.headers.get("Content-Length") or 0)
        ham = self.rfile.read(n) if n else b""
        if not ham:
            return {}
        veri = json.loads(ham.decode("utf-8"))
        if not isinstance(veri, dict):
            raise ValueError("JSON nesnesi bekleniyor")
        return veri

    def yetkili(self):
        baslik = self.headers.get("Authorization") or ""
        return baslik.startswith("Bearer ") and baslik[7:] in self.panel.cihazlar

    def do_GET(self):
        self.isle("GET")

    def do_POST(self):
        self.isle("POST")

    def do_PUT(self):
        self.isle("PUT")

    def do_DELETE(self):
        self.isle("DELETE")

    def isle(self, yontem):
        url = urlparse(self.path)
        yol = url.path.rstrip("/")
        try:
            veri = self.govde() if yontem in ("POST", "PUT") else {}
        except ValueError:
            return self.hata(400, "Geçersiz JSON")
        p = self.panel
        if yontem == "POST" and yol == "/panel/telefon-bagla":
            kod = p.yeni_kod()
            print(json.dumps({"eslestirme_kodu": kod}), flush=True)
            return self.cevap(200, {"kod": kod, "gecerlilik_dk": KOD_SURESI // 60})
        if yontem == "POST" and yol == "/api/cihaz/eslestir":
            return self.eslestir(veri)
        if not yol.startswith("/api/"):
            return self.hata(404, "Bulunamadı")
        if not self.yetkili():
            return self.hata(401, "Yetkisiz: cihaz bağlı değil")
        with p.lock:
            m = re.fullmatch(r"/api/musteriler/(\d+)", yol)
            if m:
                return self.musteri(yontem, int(m.group(1)), veri)
            rota = {
                ("GET", "/api/musteriler"): lambda: self.cevap(200, list(p.musteriler.values())),
                ("POST", "/api/musteriler"): lambda: self.musteri_ekle(veri),
                ("GET", "/api/talepler"): lambda: self.cevap(200, p.talepler[::-1]),
                ("POST", "/api/talepler"): lambda: self.talep_ekle(veri),
                ("GET", "/api/lookup"): lambda: self.lookup(parse_qs(url.query).get("phone", [""])[0]),
                ("POST", "/api/call-log"): lambda: self.kaydet(p.aramalar, veri, arama=True),
                ("POST", "/api/device-location"): lambda: self.kaydet(p.konumlar, veri),
            }.get((yontem, yol))
            if rota is None:
                return self.hata(404, "Bulunamadı")
            return rota()

    def eslestir(self, veri):
        p = self.panel
        kod = (temiz(veri.get("kod")) or "").upper()
        device_id = temiz(veri.get("device_id"))
        if len(kod) != 6 or not device_id:
            return self.hata(400, "Kod ve cihaz kimliği gerekli")
        with p.lock:
            son = p.kodlar.pop(kod, None)
            if son is None or son < time.time():
                return self.hata(400, "Kod geçersiz veya süresi dolmuş")
            token = secrets.token_hex(24)
            p.cihazlar[token] = {"device_id": device_id, "ad": temiz(veri.get("ad")), "eslesti": simdi()}
        return self.cevap(200, {"token": token, "isletme_ad": p.isletme_ad})

    def musteri_alanlari(self, veri, hedef):
        for k in MUSTERI_ALANLARI:
            if k in veri:
                hedef[k] = temiz(veri[k])
        if not hedef.get("ad") or not hedef.get("telefon"):
            return "Ad ve telefon zorunlu"
        return None

    def musteri_ekle(self, veri):
        p = self.panel
        yeni = {k: None for k in MUSTERI_ALANLARI}
        hata = self.musteri_alanlari(veri, yeni)
        if hata:
            return self.hata(400, hata)
        var = p.musteri_bul(yeni["telefon"])
        if var:
            return self.hata(409, "Bu telefon zaten kayıtlı", existing_ad=var["ad"], existing_id=var["id"])
        yeni["id"] = p.yeni_id()
        yeni["olusturuldu"] = simdi()
        p.musteriler[yeni["id"]] = yeni
        return self.cevap(201, yeni)

    def musteri(self, yontem, mid, veri):
        p = self.panel
        eski = p.musteriler.get(mid)
        if eski is None or yontem not in ("GET", "PUT", "DELETE"):
            return self.hata(404, "Müşteri bulunamadı")
        if yontem == "GET":
            return self.cevap(200, eski)
        if yontem == "DELETE":
            del p.musteriler[mid]
            # Talepler ve arama kayıtları kalır, yalnız müşteri bağlantısı kopar.
            for kayit in p.talepler + p.aramalar:
                if kayit.get("musteri_id") == mid:
                    kayit["musteri_id"] = None
            return self.cevap(200, {"ok": True, "id": mid})
        yeni = dict(eski)
        hata = self.musteri_alanlari(veri, yeni)
        if hata:
            return self.hata(400, hata)
        var = p.musteri_bul(yeni["telefon"])
        if var and var["id"] != mid:
            return self.hata(409, "Bu telefon zaten kayıtlı", existing_ad=var["ad"], existing_id=var["id"])
        p.musteriler[mid] = yeni
        return self.cevap(200, yeni)

    def talep_ekle(self, veri):
        p = self.panel
        musteri = None
        if veri.get("musteri_id") not in (None, 0, "0"):
            try:
                musteri = p.musteriler.get(int(veri["musteri_id"]))
            except (TypeError, ValueError):
                return self.hata(400, "Geçersiz musteri_id")
            if musteri is None:
                return self.hata(404, "Müşteri bulunamadı")
        ad = temiz(veri.get("ad")) or (musteri or {}).get("ad")
        telefon = temiz(veri.get("telefon")) or (musteri or {}).get("telefon")
        if not ad and not telefon:
            return self.hata(400, "Müşteri, ad veya telefon gerekli")
        talep = {"id": p.yeni_id(), "musteri_id": musteri["id"] if musteri else None,
                 "ad": ad or telefon, "telefon": telefon}
        for k in TALEP_ALANLARI:
            talep[k] = veri.get(k) if k in ("anlasilan_fiyat", "gercek_odeme") else temiz(veri.get(k))
        talep["durum"] = "yeni"
        talep["olusturuldu"] = simdi()
        p.talepler.append(talep)
        return self.cevap(201, talep)

    def lookup(self, telefon):
        p = self.panel
        m = p.musteri_bul(telefon)
        if m is None:
            return self.cevap(200, {"found": False})
        isler = [t for t in p.talepler if t.get("musteri_id") == m["id"]]

        def tarih(t):
            return t.get("randevu_tarih") or t.get("tercih_tarih") or t["olusturuldu"][:10]

        son = max(isler, key=tarih) if isler else None
        ozet = {k: m.get(k) for k in ("ad", "hizmet_turu", "oda_sayisi", "adres", "notlar")}
        ozet.update(toplam_is=len(isler),
                    son_is_tarihi=tarih(son) if son else None,
                    son_is_fiyat=(son.get("gercek_odeme") or son.get("anlasilan_fiyat") or 0) if son else 0)
        return self.cevap(200, {"found": True, "musteri": ozet})

    def kaydet(self, liste, veri, arama=False):
        kayit = dict(veri, id=len(liste) + 1, alindi=simdi())
        if arama:
            m = self.panel.musteri_bul(veri.get("phone"))
            kayit["musteri_id"] = m["id"] if m else None
        liste.append(kayit)
        print(json.dumps(kayit, ensure_ascii=False), flush=True)
        return self.cevap(200, {"ok": True, "id": kayit["id"]})


def main():
    ap = argparse.ArgumentParser(description="Evlevo panel stand-in")
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--isletme", default="Evlevo Temizlik")
    args = ap.parse_args()
    Handler.panel = Panel(args.isletme)
    sunucu = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(json.dumps({"dinliyor": "127.0.0.1:%d" % args.port, "eslestirme_kodu": Handler.panel.yeni_kod()}), flush=True)
    try:
        sunucu.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
