-- Stand-in for the push server: Debian's prosody, private to this project.
-- Client port 6222 on loopback, virtual host xmpp.example, in-band registration from loopback.
-- stubs/java/stubs/Prosody.java starts it; stubs/java/stubs/PushSender.java sends the notifications.
run_as_root = true
daemonize = false
data_path = "/tmp/dhotel-prosody/data"
pidfile = "/tmp/dhotel-prosody/prosody.pid"
log = { info = "/tmp/dhotel-prosody/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 6222 }
modules_enabled = { "saslauth", "register", "roster" }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }
c2s_require_encryption = false
authentication = "internal_hashed"
allow_registration = true
allowlist_registration_only = true
registration_allowlist = { "127.0.0.1" }

VirtualHost "xmpp.example"
