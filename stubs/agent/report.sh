#!/usr/bin/env bash
# Stand-in for the desktop's PC agent (the agents themselves are not rebuilt): reports this machine's inventory into the
# database the way an agent's upload ends up there: a computer (device_t, computer_t) with its processors, disks and
# network adapters (component_t and the module tables), ids from the program's counter (id_sequence_t).
# Usage: stubs/agent/report.sh CUSTOMER_ID [DB_NAME]   (mariadb client as the helpdesk user on 127.0.0.1:3306)
set -euo pipefail
CID=${1:?customer id}
DB=${2:-${DB_NAME:-helpdesk}}
q() { mariadb -h127.0.0.1 -P3306 -uhelpdesk -phelpdesk -N -B "$DB" -e "$1"; }
id() { q "INSERT INTO id_sequence_t () VALUES (); SELECT LAST_INSERT_ID(); DELETE FROM id_sequence_t WHERE id_c=LAST_INSERT_ID();"; }
s() { printf "'%s'" "${1//\'/\'\'}"; }
# a component of the computer in component_t and its module table (which holds its status or description, if any)
component() { # table name manufacturer [column value]...
  local cid; cid=$(id); local t=$1; shift
  q "INSERT INTO component_t (COMPONENT_ID_C, DEVICE_ID_C, NAME_C, MANUFACTURER_C) VALUES ($cid, $DEV, $(s "$1"), $(s "$2"))"
  shift 2; local cols=COMPONENT_ID_C vals=$cid
  while [ $# -gt 1 ]; do cols+=",$1"; vals+=",$(s "$2")"; shift 2; done
  q "INSERT INTO $t ($cols) VALUES ($vals)"
}
HOST=$(hostname)
q "INSERT IGNORE INTO device_type_t (CODE_C, TYPE_C) VALUES (1, 'Computer')"
DEV=$(id)
VENDOR=$(cat /sys/class/dmi/id/sys_vendor 2>/dev/null || echo unknown)
q "INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, MANUFACTURER_C, TYPE_C) VALUES ($DEV, $CID, $(s "$HOST"), $(s "$VENDOR"), 1)"
q "INSERT INTO computer_t (DEVICE_ID_C, DISPLAY_NAME_C, DOMAIN_C, MEMORY_C, MODEL_C) VALUES ($DEV, $(s "$HOST"),
  $(s "$(hostname -d 2>/dev/null || true)"), $(awk '/MemTotal/ {print $2 * 1024}' /proc/meminfo),
  $(s "$(cat /sys/class/dmi/id/product_name 2>/dev/null || uname -m)"))"
awk -F': ' '/^model name/ {m=$2} /^cpu family/ {f=$2} /^vendor_id/ {v=$2} /^cpu MHz/ {s=int($2)} /^stepping/ {p=$2}
  /^$/ && m {print m "\t" v "\t" f "\t" s "\t" p; m=""}' /proc/cpuinfo | sort -u |
while IFS=$'\t' read -r name vendor family speed stepping; do
  component processor_t "$name" "$vendor" FAMILY_C "$family" SPEED_C "$speed" SETPPING_C "$stepping" \
    DESCRIPTION_C "$(uname -m) Family $family Stepping $stepping"
done
for disk in /sys/block/*; do
  [ -e "$disk/device" ] && component harddisk_t "$(cat "$disk/device/model" 2>/dev/null || basename "$disk")" \
    "$(cat "$disk/device/vendor" 2>/dev/null || echo unknown)" STATUS_C OK
done
for nic in /sys/class/net/*; do
  [ -e "$nic/device" ] && component network_adapter_t "$(basename "$nic")" unknown MAC_C "$(cat "$nic/address")"
done
echo "reported $HOST as device $DEV of customer $CID"
